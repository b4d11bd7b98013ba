/*
 * Updates the device selector of the confirmation form whenever a device is chosen: it shows the
 * device name in black text, loads the device's icon by its resource name and tints it dark gray,
 * then re-checks the required fields in the view model. Null values are ignored and leave the
 * selector as it was.
 */
package io.test.android.ui.fragment

import android.content.Context
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import io.test.android.R
import io.test.android.model.SelectedDevice
import io.test.android.viewmodel.BugFixConfirmationViewModel
import org.jetbrains.anko.textColor

class RunningBugFixConfirmationFragmentInitializeDeviceSelectDialogSelectedDeviceClosure(
    private val context: Context,
    private val fragment: RunningBugFixConfirmationFragment,
    private val viewModel: BugFixConfirmationViewModel
) : Observer<SelectedDevice> {
    override fun onChanged(selectedDeviceOption: SelectedDevice?) {
        if (null != selectedDeviceOption) {
            fragment.requireView().findViewById<TextView>(R.id.confirmation_device_select_text).text =
                selectedDeviceOption.deviceName

            fragment.requireView().findViewById<TextView>(R.id.confirmation_device_select_text).textColor =
                ContextCompat.getColor(context, R.color.Black)

            // The icon is looked up by name at run time in this app's package; getIdentifier
            // returns 0 when no drawable has that name, so deviceIconName must match a drawable
            // resource exactly.
            val deviceIconId = context.resources.getIdentifier(
                selectedDeviceOption.deviceIconName,
                "drawable",
                context.packageName
            )

            fragment.requireView().findViewById<AppCompatImageView>(R.id.icon_devices)
                .setImageResource(deviceIconId)

            fragment.requireView().findViewById<AppCompatImageView>(R.id.icon_devices)
                .setColorFilter(ContextCompat.getColor(context, R.color.Gray_dark))

            viewModel.setRequiredFieldsPresence()
        }
    }
}
