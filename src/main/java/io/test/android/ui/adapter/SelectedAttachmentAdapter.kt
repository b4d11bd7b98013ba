/*
 * Fills each row of an attachment list with a thumbnail, upload-state indicators and action
 * buttons, and wires those buttons to whichever of two activities hosts the list. getView picks an
 * image or video thumbnail loader from the MIME type guessed from the file name. It then hides
 * every state view, because rows are recycled, and shows the uploading, error, retry or delete
 * controls that match the attachment's flags. The listener helpers cast the context to the host
 * activity and act on that activity's view model or upload method, using the row position captured
 * at bind time. The companion helper measures every row to give a ListView a fixed total height.
 */
package io.test.android.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import io.test.android.R
import io.test.android.model.SelectedAttachment
import io.test.android.ui.BugFixConfirmationDetailsActivity
import io.test.android.ui.BugReproductionFormActivity
import io.test.android.util.VideoRequestHandler
import java.io.File
import java.net.URLConnection

/**
 * Adapter for the attachment items shown in the Attachment list, both while creating a report
 * and while confirming a bug fix.
 *
 * [context] the context the adapter is used in
 * [attachments] the list of attachments selected by the User to upload with his Bug Reproduction
 * Report or the other currently in the process to do so
 */
class SelectedAttachmentAdapter(context: Context, var attachments: ArrayList<SelectedAttachment>)
    : ArrayAdapter<SelectedAttachment>(context, R.layout.selected_attachment, attachments) {

    /**
     * Reads straight from attachments, so a position outside the list throws
     * IndexOutOfBoundsException.
     */
    override fun getItem(position: Int): SelectedAttachment {
        return attachments[position]
    }

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, v: View?, parent: ViewGroup):
            View {
        // A recycled row is reused as is; otherwise a new one is inflated without being attached
        // to parent, which the ListView does itself.
        var view = v
        if ( view == null )
            view = LayoutInflater.from(context).inflate(R.layout.selected_attachment, parent, false)!!

        val currentAttachment = getItem(position)
        val filePath = currentAttachment.filePath
        val currentFile = File(filePath)
        val imageView = view.findViewById<ImageView>(R.id.attachmentThumbnail)
        val progressBar = view.findViewById<ProgressBar>(R.id.attachmentThumbnailProgress)

        // Hides the spinner only once a thumbnail has loaded; onError leaves the progress bar as
        // it is.
        val picassoLoadingCallback = object : Callback {
            override fun onSuccess() {
                progressBar.visibility = View.GONE
            }

            override fun onError(e: Exception) {

            }
        }

        val contentType = URLConnection.guessContentTypeFromName(currentFile.name)
        // Looks the MIME type up by file extension; for an unknown extension it is null or empty,
        // and then no thumbnail load is started.
        val mimeType = URLConnection.getFileNameMap().getContentTypeFor(currentFile.name)
        if (!mimeType.isNullOrEmpty()) {
            if (mimeType.startsWith("image")) {
                // Decodes the file at 300x300 with a centre crop, so large photos are never loaded
                // at full size into the row.
                Picasso.get()
                        .load(currentFile)
                        .resize(300, 300)
                        .centerCrop()
                        .into(imageView, picassoLoadingCallback)
            }
            else if (mimeType.startsWith("video")) {
                val context = context.getApplicationContext()
                val picasso = VideoRequestHandler.picasso(context)
                picasso.load("video:/" + currentAttachment.filePath)
                        .resize(300, 300)
                        .centerCrop()
                        .into(imageView, picassoLoadingCallback)
            }
        }

        // Reset visibility of different states for re-using views from other attachments
        view.findViewById<LinearLayout>(R.id.attachmentUploading).visibility = View.GONE
        view.findViewById<TextView>(R.id.attachmentUploadError).visibility = View.GONE
        view.findViewById<AppCompatImageView>(R.id.attachmentDeleteButton).visibility = View.GONE
        view.findViewById<AppCompatImageView>(R.id.attachmentTriggerReuploadButton).visibility = View.GONE

        // Shows the uploading overlay on top of whatever the error checks below decide.
        if (currentAttachment.uploading) {
            view.findViewById<LinearLayout>(R.id.attachmentUploading).visibility = View.VISIBLE
        }
        val errorText = view.findViewById<TextView>(R.id.attachmentUploadError)
        if (currentAttachment.hasError) {

            errorText.text = currentAttachment.errorMessage

            // The message "network_issue" is a marker: it is replaced with the localised string
            // and offers a retry, while any other error offers only deletion.
            if (errorText.text == "network_issue") {
                errorText.text = context.getString(R.string.network_issue)
                view.findViewById<AppCompatImageView>(R.id.attachmentTriggerReuploadButton).visibility = View.VISIBLE
            }
            else {
                view.findViewById<AppCompatImageView>(R.id.attachmentDeleteButton).visibility = View.VISIBLE
            }
            errorText.visibility = View.VISIBLE
        }

        // An attachment with a reportAttachmentId shows the delete button whatever its error
        // state.
        if (currentAttachment.reportAttachmentId != null) {
            view.findViewById<AppCompatImageView>(R.id.attachmentDeleteButton).visibility = View.VISIBLE
        }

        // The host activity type decides which listeners are attached; under any other context the
        // buttons get no new listeners.
        if (context is BugReproductionFormActivity) {
            setListenerForBugReproductionView(view, position)
        }

        if (context is BugFixConfirmationDetailsActivity) {
            setListenerForBugFixConfirmationView(view, position)
        }

        return view
    }

    private fun setListenerForBugReproductionView (view: View, position: Int) {

        // The cast is only reached after getView has checked that context is this activity.
        val viewModel = (context as BugReproductionFormActivity).viewModel
        val currentAttachment = attachments[position]

        view.findViewById<AppCompatImageView>(R.id.attachmentDeleteButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(clickedView: View?) {
                val selectedAttachments = viewModel.selectedAttachments.value
                // Position is fixed when the row is bound, so the guard skips removal when the
                // list has since shrunk below it.
                if (selectedAttachments != null && selectedAttachments.size > position) {
                    selectedAttachments.removeAt(position)
                }
                // Posts the same list, now changed in place, so observers of selectedAttachments
                // run again even when nothing was removed.
                viewModel.selectedAttachments.postValue(selectedAttachments)
            }
        })
        view.findViewById<AppCompatImageView>(R.id.attachmentTriggerReuploadButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(clickedView: View?) {
                // Restarts the upload with the activity's testerAPI, then posts the refresh flag
                // so the list is redrawn in its new state.
                currentAttachment.upload(
                        (context as BugReproductionFormActivity).testerAPI,
                        viewModel
                )
                viewModel.refreshSelectedAttachmentList.postValue(true)
            }
        })
    }

    companion object {

        /**
         * Passing null as the recycled view makes getView inflate a fresh row for each item; for
         * example, three rows measuring 120 px each give a height of 360. The cast throws
         * ClassCastException if the ListView holds any other adapter.
         */
        fun setListViewHeightBasedOnChildren(listView: ListView) {
            val listAdapter = listView.adapter as SelectedAttachmentAdapter

            var totalHeight = 0
            for (i in 0 until listAdapter.count) {
                val listItem = listAdapter.getView(i, null, listView)
                listItem.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // A spec of 0 is MeasureSpec.UNSPECIFIED with size 0, so each row reports its
                // natural height.
                listItem.measure(0, 0)
                totalHeight += listItem.measuredHeight
            }

            val params = listView.layoutParams
            params.height = totalHeight
            listView.layoutParams = params
            listView.requestLayout()
        }
    }

    /**
     * The same delete handling as the reproduction form, but reupload is handed to the activity
     * instead of the view model.
     */
    private fun setListenerForBugFixConfirmationView (view: View, position: Int) {

        val viewModel = (context as BugFixConfirmationDetailsActivity).viewModel
        val currentAttachment = attachments[position]

        view.findViewById<AppCompatImageView>(R.id.attachmentDeleteButton)
                .setOnClickListener(object: View.OnClickListener {
            override fun onClick(clickedView: View?) {
                val selectedAttachments = viewModel.selectedAttachments.value
                if (selectedAttachments != null && selectedAttachments.size > position) {
                    selectedAttachments.removeAt(position)
                }
                viewModel.selectedAttachments.postValue(selectedAttachments)
            }
        })
        view.findViewById<AppCompatImageView>(R.id.attachmentTriggerReuploadButton)
                .setOnClickListener(object: View.OnClickListener {
            override fun onClick(clickedView: View?) {
                // Switches this row to the uploading state right away, without waiting for getView
                // to run again, then passes the attachment to the activity.
                view.findViewById<LinearLayout>(R.id.attachmentUploading).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.attachmentUploadError).visibility = View.GONE
                view.findViewById<AppCompatImageView>(R.id.attachmentDeleteButton).visibility = View.GONE
                view.findViewById<AppCompatImageView>(R.id.attachmentTriggerReuploadButton).visibility = View.GONE
                (context as BugFixConfirmationDetailsActivity).uploadAttachment(currentAttachment)
            }
        })
    }
}
