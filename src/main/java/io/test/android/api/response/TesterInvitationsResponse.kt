/*
 * Moshi reads tester_invitations into a nullable invitation list, beside an error string.
 */
package io.test.android.api.response

import com.squareup.moshi.Json
import io.test.android.data.model.TesterInvitation

data class TesterInvitationsResponse(
    @Json(name = "tester_invitations") var invitations: List<TesterInvitation>?,
    var error: String?
)
