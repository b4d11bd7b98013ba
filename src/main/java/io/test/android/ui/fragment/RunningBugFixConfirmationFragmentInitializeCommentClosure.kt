/*
 * Adds an after-change handler through the Anko text watcher builder that copies the comment
 * field's text, trimmed, into the view model and then re-checks the required fields.
 */
package io.test.android.ui.fragment

import com.google.android.material.textfield.TextInputEditText
import io.test.android.R
import io.test.android.viewmodel.BugFixConfirmationViewModel
import org.jetbrains.anko.sdk27.coroutines.__TextWatcher

class RunningBugFixConfirmationFragmentInitializeCommentClosure(
    private val fragment: RunningBugFixConfirmationFragment,
    private val viewModel: BugFixConfirmationViewModel
) : (__TextWatcher) -> Unit {
    override fun invoke(textChangedListener: __TextWatcher) {
        textChangedListener.afterTextChanged {
            val commentText =
                fragment.requireView().findViewById<TextInputEditText>(R.id.confirmation_comment).text.toString()
            // Trimming makes whitespace-only input count as empty, so "  " is stored as "".
            viewModel.comment = commentText.trim()
            viewModel.setRequiredFieldsPresence()
        }
    }
}
