/*
 * Handles a failed confirmation load by reading the status code and message from the Fuel error,
 * then showing them and closing the loading screen on the UI thread.
 */
package io.test.android.ui

import com.github.kittinunf.fuel.core.FuelError

/** Triggered when loading of the bug fix confirmation fails. */
internal class BugFixConfirmationDetailsActivityLoadBugFixConfirmationOnErrorClosure(val activity: BugFixConfirmationDetailsActivity) :
    (FuelError) -> Unit {

    override fun invoke(error: FuelError) {
        val errorMessage = error.localizedMessage
        val statusCode = error.response.statusCode
        activity.runOnUiThread {
            activity.displayServerError(statusCode, errorMessage)
            activity.stopLoadingScreen()
        }
    }
}
