/*
 * Moshi maps the bugs key to a nullable list, beside an error string.
 */
package io.test.android.api.response

import com.squareup.moshi.Json
import io.test.android.data.model.Bug

data class BugListResponse(
    @Json(name = "bugs") var bugs: List<Bug>?,
    var error: String?
)
