/*
 * Opens BugReproductionFormActivity for the owner's bugId. canReproduce is true only when the
 * clicked view is button_reproduce. An expireAt extra is added when one was received. The loading
 * overlay is hidden three seconds after the activity is started.
 */
package io.test.android.ui

import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.RelativeLayout
import io.test.android.R
import java.util.concurrent.atomic.AtomicReference

/**
 * Redirect to the confirmation form/bug reproduction for the bug.
 */
internal class OpenReproductionFormRunnable(private val closure: BugDetailsActivityOnButtonClickOnSuccessClosure, private val expireAt: AtomicReference<String?>) : Runnable {
    override fun run() {
        val switchActivityIntent =
            Intent(closure.activity, BugReproductionFormActivity::class.java)

        switchActivityIntent.putExtra("bugId", closure.owner.bugId)
        switchActivityIntent.putExtra("canReproduce", closure.view.id == R.id.button_reproduce)
        val timestamp = expireAt.get()
        if (timestamp != null) {
            switchActivityIntent.putExtra("expireAt", timestamp)
        }
        closure.owner.startActivity(switchActivityIntent)

        // hide the loading view after a delay
        Handler().postDelayed({
            // Handler() binds to the calling thread's looper, which is the UI thread here because
            // the runnable is posted through runOnUiThread.
            val viewLoading = closure.owner.findViewById<RelativeLayout>(R.id.view_loading)
            viewLoading.visibility = View.GONE
        }, 3000)
    }
}
