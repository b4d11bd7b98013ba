/*
 * Moshi reads bug_reproduction_invitations into a nullable invitation list, and the error key maps
 * by property name.
 */
package io.test.android.api.response

import com.squareup.moshi.Json
import io.test.android.data.model.BugReproductionInvitation

class BugReproductionsResponse(
    @Json(name = "bug_reproduction_invitations") var reproductions: List<BugReproductionInvitation>?,
    var error: String?
)
