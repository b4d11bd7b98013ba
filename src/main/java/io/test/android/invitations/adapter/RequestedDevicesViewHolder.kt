/*
 * Looks up the icon, name, operating-system and browser-container views of a device row once, when
 * the holder is created.
 */
package io.test.android.invitations.adapter

import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import io.test.android.R

class RequestedDevicesViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val icon: AppCompatImageView = view.findViewById(R.id.icon)
    val name: AppCompatTextView = view.findViewById(R.id.name)
    val os: AppCompatTextView = view.findViewById(R.id.os)
    /**
     * Only this lookup is nullable; the other three views must exist in the layout.
     */
    val devices: LinearLayout? = view.findViewById(R.id.devices)
}
