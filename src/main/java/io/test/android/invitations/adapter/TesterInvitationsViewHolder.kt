/*
 * Holds references to an invitation row's views, looked up once when the holder is created; the
 * adapter fills rows through itemView lookups instead.
 */
package io.test.android.invitations.adapter

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import io.test.android.R

class TesterInvitationsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val icon: AppCompatImageView = view.findViewById(R.id.icon)
    val title: TextView = view.findViewById(R.id.title)
    val customer: TextView = view.findViewById(R.id.customer)
    val status: TextView = view.findViewById(R.id.status)
    val type: TextView = view.findViewById(R.id.type)
    /**
     * Nullable because findViewById returns null when the inflated layout has no devices view.
     */
    val devices: LinearLayout? = view.findViewById(R.id.devices)
}
