/*
 * Handles a tap on a device dialog item by posting the device at that position to the view model's
 * selectedDevice, which LiveData delivers on the main thread.
 */
package io.test.android.ui.fragment

import android.content.Context
import android.content.DialogInterface
import io.test.android.model.SelectedDevice
import io.test.android.viewmodel.BugFixConfirmationViewModel

class RunningBugFixConfirmationFragmentInitializeDeviceSelectDialogChoiceClosure(
    private val deviceSelectOptions: List<SelectedDevice>,
    private val context: Context,
    private val fragment: RunningBugFixConfirmationFragment,
    private val viewModel: BugFixConfirmationViewModel
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, position: Int) {
        // position indexes deviceSelectOptions directly, so the list must be in the same order as
        // the dialog items.
        val selectedDeviceOption = deviceSelectOptions[position]

        viewModel.selectedDevice.postValue(selectedDeviceOption)
    }
}
