/*
 * Reacts to each new list of selected attachments: it starts an upload through the hosting
 * activity for every attachment not yet sent, refreshes the attachment adapter, scrolls the form
 * to the bottom when the list is not empty, and then re-checks the required fields in the view
 * model; a null list does nothing.
 */
package io.test.android.ui.fragment

import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import io.test.android.R
import io.test.android.model.SelectedAttachment
import io.test.android.ui.BugFixConfirmationDetailsActivity
import io.test.android.viewmodel.BugFixConfirmationViewModel

class RunningBugFixConfirmationFragmentInitializeAttachmentUploadClosure(
    private val fragment: RunningBugFixConfirmationFragment,
    private val viewModel: BugFixConfirmationViewModel
) : Observer<ArrayList<SelectedAttachment>> {
    override fun onChanged(attachments: ArrayList<SelectedAttachment>?) {
        if (null != attachments) {
            for (attachment in attachments) {
                // An attachment that already has a report attachment id, is uploading or has
                // failed is skipped, so a later emission of the same list does not resend it.
                if (null == attachment.reportAttachmentId && !attachment.uploading && !attachment.hasError) {
                    // The cast throws ClassCastException if the fragment is hosted by any other
                    // activity.
                    val activity = fragment.activity as BugFixConfirmationDetailsActivity
                    activity.uploadAttachment(attachment)
                }
            }

            /** Scroll to the bottom after list items are added. */

            fragment.selectedAttachmentAdapter.notifyDataSetChanged()

            if (attachments.isNotEmpty()) {
                val attachmentList =
                    fragment.requireView().findViewById<RecyclerView>(R.id.confirmation_form_attachment_list)

                // The 200 ms delay gives the list time to lay out its new rows before scrolling;
                // the lambda uses a safe call on fragment.view because the view may be gone when
                // it runs.
                attachmentList.postDelayed({
                    fragment.view
                        ?.findViewById<NestedScrollView>(R.id.running_bug_fix_confirmation_detail)
                        ?.fullScroll(View.FOCUS_DOWN)
                }, 200L)
            }

            viewModel.setRequiredFieldsPresence()
        }
    }
}
