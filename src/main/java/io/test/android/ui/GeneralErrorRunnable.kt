/*
 * Runs on the UI thread after a failed request: it hides the owner's loading overlay, then shows
 * the message chosen by the error closure as a long Toast.
 */
package io.test.android.ui

import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import io.test.android.R

/**
 * Display an error with Toast
 */
internal class GeneralErrorRunnable(private val closure: BugDetailsActivityOnButtonClickOnErrorClosure, private val errorMessage: String) : Runnable {
    override fun run() {
        val viewLoading = closure.owner.findViewById<RelativeLayout>(R.id.view_loading)
        viewLoading.visibility = View.GONE

        val toast = Toast.makeText(closure.owner.applicationContext, errorMessage, Toast.LENGTH_LONG)
        toast.show()
    }
}
