/*
 * Holds the views of one attachment row, found once by id when the holder is created. A
 * RecyclerView binding can then reuse these views without calling findViewById again.
 */
package io.test.android.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import io.test.android.R

class SelectedAttachmentViewHolder (view: View) : RecyclerView.ViewHolder(view) {
    val attachmentThumbnail: ImageView = view.findViewById(R.id.attachmentThumbnail)
    val attachmentThumbnailProgress: ProgressBar = view.findViewById(R.id.attachmentThumbnailProgress)
    /**
     * The declared type must match the view inflated for this id, or construction throws
     * ClassCastException.
     */
    val attachmentUploading: RelativeLayout = view.findViewById(R.id.attachmentUploading)
    val attachmentUploadError: TextView = view.findViewById(R.id.attachmentUploadError)

    val attachmentDeleteButton: AppCompatImageView = view.findViewById(R.id.attachmentDeleteButton)
    val attachmentTriggerReuploadButton: AppCompatImageView = view.findViewById(R.id.attachmentTriggerReuploadButton)

}
