package io.test.android.ui.fragment

import android.content.DialogInterface

object RunningBugFixConfirmationFragmentInitializeDeviceSelectDialogClosure1x1x1 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, position: Int) {
        dialog.dismiss()
    }
}
