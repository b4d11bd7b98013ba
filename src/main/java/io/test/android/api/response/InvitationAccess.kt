/*
 * Carries the nullable id found inside the tester_invitation_access JSON object.
 */
package io.test.android.api.response

import com.squareup.moshi.Json

data class InvitationAccess(
    @Json(name = "id") var id: Int?
)
