/*
 * Dismisses the dialog it is attached to on click, whatever the position argument.
 */
package io.test.android.ui.fragment

import android.content.DialogInterface

object RunningBugFixConfirmationFragmentInitializeDeviceSelectDialogDoneClosure : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, position: Int) {
        dialog.dismiss()
    }
}
