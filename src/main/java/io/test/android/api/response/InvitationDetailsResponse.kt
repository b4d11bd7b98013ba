/*
 * Maps the tester_invitation key to one nullable TesterInvitation, beside an error string.
 */
package io.test.android.api.response

import com.squareup.moshi.Json
import io.test.android.data.model.TesterInvitation

data class InvitationDetailsResponse(
    @Json(name = "tester_invitation") var invitation: TesterInvitation?,
    var error: String?
)
