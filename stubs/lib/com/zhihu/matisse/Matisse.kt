// Stand-in for Matisse (com.zhihu.matisse), which no registry serves: only the members this app calls.
// The picking is handed to the system's document picker; the chosen files come back as file: URIs.
package com.zhihu.matisse

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment

class Matisse private constructor(private val activity: Activity?, private val fragment: Fragment?) {

    fun choose(mimeTypes: Set<MimeType>): SelectionCreator = SelectionCreator(this, mimeTypes)

    internal fun startForResult(intent: Intent, requestCode: Int) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode)
        } else {
            activity!!.startActivityForResult(intent, requestCode)
        }
    }

    companion object {
        @JvmStatic
        fun from(activity: Activity): Matisse = Matisse(activity, null)

        @JvmStatic
        fun from(fragment: Fragment): Matisse = Matisse(null, fragment)

        /** The paths of the files chosen: the result's clip data (several files) or data (one file), file: URIs only. */
        @JvmStatic
        fun obtainPathResult(data: Intent?): List<String> {
            if (data == null) return emptyList()
            val uris = ArrayList<Uri>()
            val clipData = data.clipData
            if (clipData != null) {
                for (i in 0 until clipData.itemCount) {
                    clipData.getItemAt(i).uri?.let { uris.add(it) }
                }
            } else {
                data.data?.let { uris.add(it) }
            }
            // Content URIs are dropped here; the library returns paths that its own gallery put in
            // the result.
            return uris.filter { it.scheme == ContentResolver.SCHEME_FILE }.mapNotNull { it.path }
        }
    }
}

class SelectionCreator internal constructor(private val matisse: Matisse, private val mimeTypes: Set<MimeType>) {

    /** Opens a picker for one or more files of the chosen types; the answer comes to onActivityResult with [requestCode]. */
    fun forResult(requestCode: Int) {
        // Several files are always allowed; Matisse's default allows one.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.map { it.mimeTypeName }.toTypedArray())
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        matisse.startForResult(intent, requestCode)
    }
}
