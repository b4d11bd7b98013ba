/*
 * Lists reported devices, one row each with a category name, an icon picked by category and
 * operating system keys, an operating system line and a row of browser icons. onBindViewHolder
 * fills the name and icon, then hands the holder to two helpers that write the OS text and rebuild
 * the browser icons, all found through findViewById on itemView.
 */
package io.test.android.invitations.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import io.test.android.R
import io.test.android.data.model.ReportedDevice

class ReportedDevicesAdapter(
    private val devices: ArrayList<ReportedDevice>,
    val context: Context
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        return devices.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.list_item_devices, parent, false)
        return ReportedDevicesViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val device = devices[position]
        holder.itemView.findViewById<AppCompatTextView>(R.id.name).text = device.category?.name

        // Null keys are written as "null" by the template; category "phone" with OS "android"
        // gives ic_devices_phone_android, and when no drawable comes back for that name the
        // generic ic_devices is shown.
        val iconName = "ic_devices_${device.category?.key}_${device.operatingSystem?.key}"
        holder.itemView.findViewById<AppCompatImageView>(R.id.icon)
            .setImageDrawable(getDrawable(context, iconName)
                ?: ContextCompat.getDrawable(context, R.drawable.ic_devices)
            )

        displayOperatingSystem(device, holder)

        displayBrowserIcons(device, holder)
    }

    private fun displayOperatingSystem(
        device: ReportedDevice,
        holder: RecyclerView.ViewHolder
    ) {
        val opSystem = device.operatingSystem?.name
        var minOpSystem = device.minOperatingSystem?.name

        // For OS "Android" and minimum "8" the text becomes "Android 8 and higher"; with no
        // minimum it is "Android " with a trailing space, and with no OS name the text is cleared
        // even if a minimum exists.
        minOpSystem = if (minOpSystem.isNullOrEmpty()) "" else "$minOpSystem and higher"

        if (!opSystem.isNullOrEmpty()) {
            holder.itemView.findViewById<AppCompatTextView>(R.id.os).text = "$opSystem $minOpSystem"
        } else {
            holder.itemView.findViewById<AppCompatTextView>(R.id.os).text = ""
        }
    }

    private fun displayBrowserIcons(
        device: ReportedDevice,
        holder: RecyclerView.ViewHolder
    ) {
        // Clears browser icons left by the previous device in this reused row before adding new
        // ones.
        holder.itemView.findViewById<LinearLayout>(R.id.devices).removeAllViews()
        // Null keys are skipped and repeated keys collapse into one icon each.
        val browserNames = HashSet<String>()
        device.browsers?.forEach {
            if (it.key != null) {
                browserNames.add(it.key!!)
            }
        }

        for (name in browserNames) {
            val icon = AppCompatImageView(context)
            icon.scaleType = ImageView.ScaleType.CENTER_INSIDE
            icon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context,R.color.Black))
            icon.setImageDrawable(getDrawable(context,"ic_browsers_$name"))
            val params = LinearLayout.LayoutParams(
                context.resources.getDimensionPixelSize(R.dimen.space_default),
                context.resources.getDimensionPixelSize(R.dimen.space_default)
            )
            params.marginEnd =
                context.resources.getDimensionPixelSize(R.dimen.space_smaller)
            icon.layoutParams = params
            holder.itemView.findViewById<LinearLayout>(R.id.devices).addView(icon)

        }
    }
}
