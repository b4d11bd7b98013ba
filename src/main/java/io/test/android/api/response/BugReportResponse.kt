/*
 * Maps the JSON key bug to one nullable BugReport, plus an error string.
 */
package io.test.android.api.response

import com.squareup.moshi.Json
import io.test.android.data.model.BugReport

data class BugReportResponse(
    @Json(name = "bug") var bugReport: BugReport?,
    var error: String?
)
