/*
 * Wraps an invitation's access record, carrying only its required id.
 */
package io.test.android.data.model

import com.squareup.moshi.Json

data class TesterInvitationAccess(
    @Json(name = "id") var id: Int
)
