/*
 * Feeds images to a carousel: for each position it loads the attachment's "x250" thumbnail into
 * the given ImageView through Picasso, with a placeholder while loading.
 */
package io.test.android.ui

import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.synnapps.carouselview.ImageListener
import io.test.android.R
import io.test.android.model.BugAttachment

class BugDetailsActivityRenderAttachmentsImageListenerClosure(private val attachments: ArrayList<BugAttachment>): ImageListener {
    override fun setImageForPosition(position: Int, imageView: ImageView) {
        val attachment = attachments[position]
        // An attachment without thumbnails leaves the ImageView as it is; position must be within
        // the attachments list.
        if(attachment.thumbnails != null)
            Picasso.get().load(attachment.thumbnails!!["x250"]).placeholder(R.drawable.picasso_placeholder).into(imageView)
    }
}
