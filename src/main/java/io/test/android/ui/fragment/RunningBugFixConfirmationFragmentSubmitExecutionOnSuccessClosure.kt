/*
 * Runs when submitting an execution succeeds. It logs the submission to analytics with the bug and
 * tester ids, then on the UI thread hides the submit loader and closes the details activity with
 * shouldRefresh set, so the list reloads.
 */
package io.test.android.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import com.github.kittinunf.fuel.json.FuelJson
import io.test.android.R
import io.test.android.data.Constants
import io.test.android.ui.BugFixConfirmationDetailsActivity

/**
 * The execution is submitted: return to the list, which refreshes.
 */
class RunningBugFixConfirmationFragmentSubmitExecutionOnSuccessClosure(private val fragment: RunningBugFixConfirmationFragment) : (FuelJson) -> Unit {
    override fun invoke(response: FuelJson) {
        val bundle = Bundle()
        // Any null link in the view-model chain gives a null bug id.
        bundle.putString(Constants.EVENT_PARAM_BUG_ID, fragment.viewModel?.bugFixConfirmation?.value?.bug?.id?.toString())
        bundle.putString(Constants.EVENT_PARAM_TESTER_ID, fragment.userPreferences.userID.toString())
        fragment.firebaseAnalytics.logEvent(Constants.EVENT_CONFIRMATIONS_BUG_SUBMITTED, bundle)

        fragment.requireActivity().runOnUiThread {
            fragment.requireView().findViewById<RelativeLayout>(R.id.confirmation_form_submit_loader).visibility =
                View.GONE

            // The hosting activity must be a BugFixConfirmationDetailsActivity, otherwise the cast
            // throws.
            val activity = fragment.requireActivity() as BugFixConfirmationDetailsActivity
            activity.shouldRefresh = true
            activity.finish()
        }
    }
}
