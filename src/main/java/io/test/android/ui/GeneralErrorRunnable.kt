package io.test.android.ui

import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import io.test.android.R

/**
 * Display an error with Toast
 */
internal class GeneralErrorRunnable(private val handler: BugDetailsActivityOnButtonClickOnErrorClosure, private val errorMessage: String) : Runnable {
    override fun run() {
        val viewLoading = handler.owner.findViewById<RelativeLayout>(R.id.view_loading)
        viewLoading.visibility = View.GONE

        val toast = Toast.makeText(handler.owner.applicationContext, errorMessage, Toast.LENGTH_LONG)
        toast.show()
    }
}
