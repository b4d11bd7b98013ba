/*
 * Handles a successful accept response. It sets the owner's shouldRefresh flag and reads the
 * optional expire_at from bug_reproduction_invitation. It then posts OpenReproductionFormRunnable
 * to the UI thread with that value.
 */
package io.test.android.ui

import android.view.View
import com.github.kittinunf.fuel.json.FuelJson
import java.util.concurrent.atomic.AtomicReference

/**
 * Response received for the accept post.
 * Opens the bug reproduction form for the bug.
 */
internal class BugDetailsActivityOnButtonClickOnSuccessClosure(val owner: BugDetailsActivity, val activity: BugDetailsActivity, val view: View) :
    (FuelJson) -> Unit {
    override fun invoke(response: FuelJson) {
        // Stays null when the response has no bug_reproduction_invitation key, and the runnable
        // then adds no expireAt extra.
        val expireAt = AtomicReference<String?>(null)
        owner.shouldRefresh = true
        if (response.obj().has("bug_reproduction_invitation")) {
            expireAt.set(response.obj().getJSONObject("bug_reproduction_invitation").getString("expire_at"))
        }

        owner.runOnUiThread(OpenReproductionFormRunnable(this, expireAt))
    }
}
