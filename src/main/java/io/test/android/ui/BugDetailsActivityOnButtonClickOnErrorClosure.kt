/*
 * Turns a failed accept request into a user message chosen by HTTP status. A 404 or 400 gets its
 * own invitation string and goes to InvitationUnavailableRunnable. Any other status gets the
 * network or general string and goes to GeneralErrorRunnable. Both runnables are posted through
 * owner.runOnUiThread.
 */
package io.test.android.ui

import com.github.kittinunf.fuel.core.FuelError
import io.test.android.R

/**
 * Display an error for accept error response
 */
internal class BugDetailsActivityOnButtonClickOnErrorClosure(val owner: BugDetailsActivity, val activity: BugDetailsActivity) :
    (FuelError) -> Unit {
    override fun invoke(error: FuelError) {
        if (error.response.statusCode == 404 || error.response.statusCode == 400) {
            val errorMessage = if (error.response.statusCode == 404) owner.getString(R.string.accept_bug_reproduction_invitation_404)
            else owner.getString(R.string.accept_bug_reproduction_invitation_400)
            owner.runOnUiThread(InvitationUnavailableRunnable(this, errorMessage))
        }
        else {
            // A status of -1 is treated as a network failure rather than a server reply; every
            // other code, such as 500, falls to the general message.
            val errorMessage = if (error.response.statusCode == -1) owner.getString(R.string.network_issue)
            else owner.getString(R.string.general_request_issue)

            owner.runOnUiThread(GeneralErrorRunnable(this, errorMessage))
        }
    }
}
