/*
 * A Picasso request handler that turns "video"-scheme URIs into thumbnails of local video files.
 * Its companion holds one shared Picasso instance with this handler registered.
 */
package io.test.android.util

import android.content.Context
import android.media.ThumbnailUtils
import android.provider.MediaStore
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler

class VideoRequestHandler : RequestHandler() {

    val SCHEME_VIDEO = "video"

    val TAG = "VideoRequestHandler"
    override fun canHandleRequest(data: Request): Boolean {
        val scheme = data.uri.scheme
        return SCHEME_VIDEO == scheme

    }
    override fun load(request: Request, networkPolicy: Int): Result? {
        // Removing the "video:/" text from the URI string leaves the file path that is passed to
        // ThumbnailUtils.
        val videoPath = request.uri.toString()
        val bm = ThumbnailUtils.createVideoThumbnail(videoPath.replace("video:/","",false),
            MediaStore.Video.Thumbnails.MINI_KIND)
        return Result(bm, Picasso.LoadedFrom.DISK)
    }

    companion object {
        /**
         * Built on the first call from the application context, so the cached instance does not
         * hold onto an Activity.
         */
        private var picasso: Picasso? = null

        // One loader for every video thumbnail: each Picasso keeps its own threads and memory cache.
        fun picasso(context: Context): Picasso = picasso
            ?: Picasso.Builder(context.applicationContext).addRequestHandler(VideoRequestHandler()).build().also { picasso = it }
    }
}
