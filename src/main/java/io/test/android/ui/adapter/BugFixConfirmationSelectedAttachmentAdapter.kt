/*
 * Shows the view model's selected attachments in a RecyclerView, one row per list entry. Each bind
 * draws a thumbnail chosen by MIME type: images load straight through Picasso, and videos load
 * through the VideoRequestHandler's Picasso instance. It then hides and re-shows the uploading,
 * error, delete and retry views from the attachment's flags. Delete removes the entry from the
 * live list and reposts it. Retry switches the row to uploading and passes the attachment back to
 * the activity, whose upload closures set the flags and call a refresh.
 */
package io.test.android.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import io.test.android.R
import io.test.android.ui.BugFixConfirmationDetailsActivity
import io.test.android.util.VideoRequestHandler
import io.test.android.viewmodel.BugFixConfirmationViewModel

import java.io.File
import java.net.URLConnection

class BugFixConfirmationSelectedAttachmentAdapter(
    val context: Context,
    val viewModel: BugFixConfirmationViewModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TAG = "SelectedAttachmentAdapter"

    /**
     * This is zero while the list is unset, otherwise the current size, read fresh on each call.
     */
    override fun getItemCount(): Int {
        return if (viewModel.selectedAttachments.value == null) {
            0
        } else {
            viewModel.selectedAttachments.value!!.size
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.bug_fix_confirmation_selected_attachment, parent, false)

        return SelectedAttachmentViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as SelectedAttachmentViewHolder

        val currentAttachment = viewModel
            .selectedAttachments
            .value
            ?.get(position)

        // With no list, the method returns without binding, so a recycled row keeps whatever it
        // showed last.
        if (currentAttachment == null) return

        val currentFile = File(currentAttachment.filePath)

        val imageView = viewHolder.attachmentThumbnail
        val progressBar = viewHolder.attachmentThumbnailProgress
        // The progress bar is hidden only after Picasso loads the image; on error it stays
        // visible.
        val picassoLoadingCallback = object : Callback {
            override fun onSuccess() {
                progressBar.visibility = View.GONE
            }

            override fun onError(e: Exception?) {
            }
        }

        URLConnection.guessContentTypeFromName(currentFile.name)
        // The type comes from the file extension alone, for example photo.jpg gives image/jpeg. An
        // unknown extension gives null, and then no thumbnail is requested.
        val mimeType: String? = URLConnection.getFileNameMap().getContentTypeFor(currentFile.name)

        if (mimeType?.startsWith("image") == true) {
            Picasso
                .get()
                .load(currentFile)
                .resize(300, 300)
                .centerCrop()
                .into(imageView, picassoLoadingCallback)
        } else if (mimeType?.startsWith("video") == true) {
            val picasso = VideoRequestHandler.picasso(context)

            picasso
                .load("video:/${currentAttachment.filePath}")
                .resize(300, 300)
                .centerCrop()
                .into(imageView, picassoLoadingCallback)
        }

        // Holders are recycled, so all four status views are hidden first; without this a row
        // could keep another attachment's buttons or error.
        val uploadingContainer = viewHolder.attachmentUploading
        uploadingContainer.visibility = View.GONE

        val errorText = viewHolder.attachmentUploadError
        errorText.visibility = View.GONE

        val deleteButton = viewHolder.attachmentDeleteButton
        deleteButton.visibility = View.GONE

        val reuploadButton = viewHolder.attachmentTriggerReuploadButton
        reuploadButton.visibility = View.GONE

        if (currentAttachment.uploading) {
            viewHolder.attachmentUploading.visibility = View.VISIBLE
        }

        if (currentAttachment.hasError) {
            errorText.text = currentAttachment.errorMessage

            // Network failures get a translated message and a retry button
            if (errorText.text == "network_issue") {
                errorText.text = context.getString(R.string.network_issue)
                viewHolder.attachmentTriggerReuploadButton.visibility = View.VISIBLE
            }

            viewHolder.attachmentDeleteButton.visibility = View.VISIBLE
            errorText.visibility = View.VISIBLE
        }

        // The id is set by the upload success closure, so finished uploads can also be deleted.
        if (currentAttachment.reportAttachmentId != null) {
            currentAttachment.reportAttachmentId?.toInt()
            viewHolder.attachmentDeleteButton.visibility = View.VISIBLE
        }

        // The click uses the position captured at bind time. The size check stops a removal past
        // the end if the list has shrunk since then, and the same list is reposted so observers
        // redraw.
        viewHolder.attachmentDeleteButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val attachments = viewModel.selectedAttachments.value
                if (attachments?.size ?: 0 > position) {
                    attachments?.removeAt(position)
                }
                viewModel.selectedAttachments.postValue(attachments)
            }
        })

        // The cast requires the adapter's context to be a BugFixConfirmationDetailsActivity, or
        // the click throws.
        viewHolder.attachmentTriggerReuploadButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                viewHolder.attachmentUploading.visibility = View.VISIBLE
                viewHolder.attachmentUploadError.visibility = View.GONE
                viewHolder.attachmentDeleteButton.visibility = View.GONE
                viewHolder.attachmentTriggerReuploadButton.visibility = View.GONE
                (context as BugFixConfirmationDetailsActivity).uploadAttachment(currentAttachment)
            }
        })
    }
}
