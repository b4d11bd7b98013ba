package io.test.android.ui

import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import io.test.android.R

/**
 * The invitation is gone (404) or taken (400): display why and return to the refreshed list
 */
internal class InvitationUnavailableRunnable(private val closure: BugDetailsActivityOnButtonClickOnErrorClosure, private val errorMessage: String) : Runnable {
    override fun run() {
        // The loading overlay is hidden first so it is not left covering the screen behind the
        // toast.
        val viewLoading = closure.owner.findViewById<RelativeLayout>(R.id.view_loading)
        viewLoading.visibility = View.GONE

        // Uses the application context so the toast stays up after this activity finishes.
        val toast = Toast.makeText(closure.owner.applicationContext, errorMessage, Toast.LENGTH_LONG)
        toast.show()

        // Set before finish() so the list the user returns to reloads without this invitation.
        closure.owner.shouldRefresh = true
        closure.owner.finish()
    }
}
