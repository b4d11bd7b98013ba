/*
 * Binds each requested device to a list row: the category name as the title, an icon looked up by
 * a name built from the category and operating-system keys, an operating-system line, and a row of
 * browser icons. onBindViewHolder reads the device at the given position and passes it, with the
 * holder, to two private helpers that write straight into views found on holder.itemView. The list
 * and context are fixed at construction, so the row count follows whatever the passed list holds.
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
import io.test.android.data.model.RequestedDevice

class RequestedDevicesAdapter(
    private val devices: ArrayList<RequestedDevice>,
    val context: Context
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return devices.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.list_item_devices, parent, false)
        return RequestedDevicesViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val requestedDevice = devices[position]

        holder.itemView.findViewById<AppCompatTextView>(R.id.name).text =
            requestedDevice.requirement?.category?.name

        // display icon
        val resourceName =
            "ic_devices_" + requestedDevice.requirement?.category?.key + '_' + requestedDevice.requirement?.operatingSystem?.key
        holder.itemView.findViewById<AppCompatImageView>(R.id.icon)
            .setImageDrawable(getDrawable(context, resourceName)
                ?: ContextCompat.getDrawable(context, R.drawable.ic_devices))

        displayOperatingSystem(requestedDevice, holder)

        // collect browsers and display them
        displayBrowserIcons(requestedDevice, holder)
    }

    private fun displayOperatingSystem(
        requestedDevice: RequestedDevice,
        holder: RecyclerView.ViewHolder
    ) {
        val operatingSystem = requestedDevice.requirement?.operatingSystem?.name
        // A non-empty minimum becomes a suffix, so Android with minimum 9 reads "Android 9 and
        // higher"; without one the line ends in a trailing space.
        var minOperatingSystem = requestedDevice.requirement?.minOperatingSystem?.name
        minOperatingSystem =
            if (!minOperatingSystem.isNullOrEmpty()) "$minOperatingSystem and higher" else ""

        // An empty operating system sets the text to empty, because recycled rows keep the
        // previous device's text.
        if (!operatingSystem.isNullOrEmpty()) {
            holder.itemView.findViewById<AppCompatTextView>(R.id.os).text =
                "$operatingSystem $minOperatingSystem"
        } else {
            holder.itemView.findViewById<AppCompatTextView>(R.id.os).text = ""
        }
    }

    private fun displayBrowserIcons(
        requestedDevice: RequestedDevice,
        holder: RecyclerView.ViewHolder
    ) {
        // Clearing first stops a recycled row from keeping the previous device's icons.
        holder.itemView.findViewById<LinearLayout>(R.id.devices).removeAllViews()
        // The set drops duplicate and null keys, so each browser appears once, in no fixed order.
        val browsers = HashSet<String>()
        requestedDevice.requirement?.browsers?.forEach {
            it.key?.let { key -> browsers.add(key) }
        }

        for (browser in browsers) {
            val imageView = AppCompatImageView(context)
            imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            imageView.imageTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.Black))

            val resourceName = "ic_browsers_$browser"
            imageView.setImageDrawable(getDrawable(context, resourceName))

            // Each icon is a square space_default wide, with space_smaller of margin after it.
            val dimension = context.resources.getDimensionPixelSize(R.dimen.space_default)
            val layoutParams = LinearLayout.LayoutParams(dimension, dimension)
            layoutParams.marginEnd =
                context.resources.getDimensionPixelSize(R.dimen.space_smaller)
            imageView.layoutParams = layoutParams

            holder.itemView.findViewById<LinearLayout>(R.id.devices)
                .addView(imageView)
        }
    }
}
