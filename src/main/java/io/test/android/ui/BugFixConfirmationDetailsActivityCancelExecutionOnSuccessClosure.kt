/*
 * Handles a successful cancel response by flagging the activity for refresh and then, on the UI
 * thread, parsing the returned execution, attaching it to the loaded confirmation and republishing
 * it before resetting the cancel state.
 */
package io.test.android.ui

import com.github.kittinunf.fuel.json.FuelJson

import io.test.android.model.BugFixConfirmationExecutionLegacy

internal class BugFixConfirmationDetailsActivityCancelExecutionOnSuccessClosure(val activity: BugFixConfirmationDetailsActivity) :
	(FuelJson) -> Unit {
	override fun invoke(response: FuelJson) {
		activity.shouldRefresh = true
		activity.runOnUiThread {
			val json = response.obj().getJSONObject("bug_fix_confirmation_execution")
			val runningExecution = BugFixConfirmationExecutionLegacy.fromJSONObject(json)
			val confirmation = activity.viewModel.bugFixConfirmation.value

			// With no confirmation loaded, the parsed execution is dropped and nothing is reset.
			if (null != confirmation) {
				confirmation.runningExecution = runningExecution
				activity.viewModel.bugFixConfirmation.postValue(confirmation)
				activity.viewModel.resetAfterCancel()
			}
		}
	}
}
