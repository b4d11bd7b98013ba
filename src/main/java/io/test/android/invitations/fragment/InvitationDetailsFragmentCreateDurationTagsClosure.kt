/*
 * Handles a click in a duration dialog by unchecking every button in its grid, checking the
 * captured button, and storing that button's numeric tag as the fragment's start or extend
 * duration.
 */
package io.test.android.invitations.fragment

import android.app.Dialog
import android.view.View
import android.widget.GridLayout
import androidx.core.view.children
import io.test.android.R
import io.test.android.ui.helper.CheckableButton

internal class InvitationDetailsFragmentCreateDurationTagsClosure(
    private val checkableButton: CheckableButton,
    private val fragment: InvitationDetailsFragment,
    private val dialog: Dialog,
    private val isStart: Boolean
) : View.OnClickListener {
    override fun onClick(view: View?) {
        val layout = dialog.findViewById<GridLayout>(R.id.grid_layout)
        // Every child of grid_layout must be a CheckableButton, or this cast throws.
        for (button in layout.children) {
            (button as CheckableButton).isChecked = false
        }
        // The captured button is checked, not the view passed to onClick.
        checkableButton.isChecked = true
        // The tag's text must be a decimal integer, so "30" becomes 30; any other text throws
        // NumberFormatException.
        val tag = Integer.valueOf(checkableButton.tag.toString())
        if (isStart) {
            fragment.startSessionDuration = tag
        } else {
            fragment.extendSessionDuration = tag
        }
    }
}
