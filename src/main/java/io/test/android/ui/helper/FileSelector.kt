package io.test.android.ui.helper

import android.view.View
import androidx.fragment.app.Fragment
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType

/**
 * Makes [container] open the file picker (Matisse) from [fragment]; the chosen paths come back to the fragment's
 * onActivityResult with [requestCode].
 */
object FileSelector {
    fun init(container: View, fragment: Fragment, requestCode: Int) {
        // Every click opens a new picker for all MIME types; requestCode tells the result apart in
        // onActivityResult.
        container.setOnClickListener {
            Matisse.from(fragment)
                .choose(MimeType.ofAll())
                .forResult(requestCode)
        }
    }
}
