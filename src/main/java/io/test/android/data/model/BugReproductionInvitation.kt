package io.test.android.data.model

import com.squareup.moshi.Json

/**
 * Describes information about the bug reproduction opportunity invitation
 */
class BugReproductionInvitation(
    @Json(name = "id") var id: Int? = null,
    @Json(name = "bug_id") var bugId: Int? = null,
    @Json(name = "status") var status: String = "",
    @Json(name = "accepted_at") var acceptedAt: String? = null,
    @Json(name = "declined_at") var declinedAt: String? = null,
    @Json(name = "reset_at") var resetAt: String? = null,
    @Json(name = "expire_at") var expireAt: String? = null,
    @Json(name = "bug") var bug: Bug? = null
)
