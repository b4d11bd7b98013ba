/*
 * Moshi reads tester_invitation_access into an InvitationAccess, plus an error string.
 */
package io.test.android.api.response

import com.squareup.moshi.Json

data class InvitationAccessResponse(
    @Json(name = "tester_invitation_access") var invitationAccess: InvitationAccess?,
    var error: String?
)
