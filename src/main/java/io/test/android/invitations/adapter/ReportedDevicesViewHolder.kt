/*
 * Holds a device row's icon, name, OS text and browser icon container, each found once when the
 * holder is made; only the container is typed as nullable.
 */
package io.test.android.invitations.adapter

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import io.test.android.R

class ReportedDevicesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    public val icon: AppCompatImageView = view.findViewById(R.id.icon)
    public val name: AppCompatTextView = view.findViewById(R.id.name)
    public val os: AppCompatTextView = view.findViewById(R.id.os)
    public val devices: LinearLayout? = view.findViewById(R.id.devices)
}
