/*
 * Turns a failed submission into a user message and restores the submit form. A status of -1 maps
 * to the network message and 500 to the general request message. Any other status is first logged
 * to analytics and the debug log, and its message is then taken from the server's error field when
 * the body parses, otherwise from the error's localized message. The loader, button and toast
 * changes go through runOnUiThread, so they happen on the main thread even when this callback runs
 * on another thread.
 */
package io.test.android.ui.fragment

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.json.FuelJson
import com.google.android.material.button.MaterialButton
import io.test.android.R
import io.test.android.data.Constants

class RunningBugFixConfirmationFragmentSubmitExecutionOnErrorClosure(private val fragment: RunningBugFixConfirmationFragment) : (FuelError) -> Unit {
    override fun invoke(error: FuelError) {
        val errorMessage = when (error.response.statusCode) {
            -1 -> fragment.getString(R.string.network_issue)
            500 -> fragment.getString(R.string.general_request_issue)
            else -> {
                val bundle = Bundle()
                bundle.putString(Constants.EVENT_ERROR, error.response.data.toString(Charsets.UTF_8))
                fragment.firebaseAnalytics.logEvent("FailedToSubmitBugConfirmationExecution", bundle)

                Log.d("SubmitError", error.response.toString())

                // runCatching covers both a body that is not JSON and one without an "error" key;
                // for example, {"error":"Expired"} shows Expired.
                runCatching { FuelJson(error.response.data.toString(Charsets.UTF_8)).obj().getString("error") }
                    .getOrElse { error.localizedMessage }
            }
        }

        fragment.requireActivity().runOnUiThread {
            fragment.requireView().findViewById<RelativeLayout>(R.id.confirmation_form_submit_loader).visibility =
                View.GONE

            // Re-enabling the button lets the user submit again after the failure.
            fragment.requireView().findViewById<MaterialButton>(R.id.confirmation_form_submit_button).isEnabled = true

            Toast.makeText(fragment.activity, errorMessage, Toast.LENGTH_LONG).show()
        }
    }
}
