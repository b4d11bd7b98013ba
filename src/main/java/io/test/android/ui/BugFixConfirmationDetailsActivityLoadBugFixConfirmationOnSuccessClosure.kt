/*
 * Handles a successful confirmation load on the UI thread: it stops the loading screen, hides the
 * general issue container, builds the confirmation from the response's bug_fix_confirmation object
 * and publishes it to the view model.
 */
package io.test.android.ui

import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.github.kittinunf.fuel.json.FuelJson

import io.test.android.R

internal class BugFixConfirmationDetailsActivityLoadBugFixConfirmationOnSuccessClosure(val activity: BugFixConfirmationDetailsActivity) : (FuelJson) -> Unit {
	override fun invoke(response: FuelJson) {
		activity.runOnUiThread {
			activity.stopLoadingScreen()

			val generalIssueContainer = activity.findViewById<ConstraintLayout>(
				R.id.general_issue_container
			)
			// The container is hidden before parsing, so it stays hidden even if parsing throws.
			generalIssueContainer.visibility = View.GONE

			val bugFixConfirmation = activity.fromJSONObject(
				response.obj().getJSONObject("bug_fix_confirmation")
			)

			activity.viewModel.bugFixConfirmation.postValue(bugFixConfirmation)
		}
	}
}
