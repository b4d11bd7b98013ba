/*
 * Mirrors the checked button of a toggle group into the view model: a newly checked id is posted
 * to checkedId, while an uncheck posts nothing, so checkedId keeps the last checked button.
 */
package io.test.android.ui.fragment

import android.view.View
import com.google.android.material.button.MaterialButtonToggleGroup
import io.test.android.viewmodel.BugFixConfirmationViewModel

class RunningBugFixConfirmationFragmentInitializeToggleButtonClosure(
    private val viewModel: BugFixConfirmationViewModel
) : MaterialButtonToggleGroup.OnButtonCheckedListener {
    override fun onButtonChecked(group: MaterialButtonToggleGroup?, checkedId: Int, isChecked: Boolean) {
        if (isChecked) {
            viewModel.checkedId.postValue(checkedId)
        } else {
            // Keep one button checked: re-check it when the last one is unchecked
            if (View.NO_ID == group!!.checkedButtonId) {
                group.check(checkedId)
            }
        }
    }
}
