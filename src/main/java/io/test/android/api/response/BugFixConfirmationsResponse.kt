/*
 * Moshi reads the bug_fix_confirmations key into a nullable confirmation list, beside an error
 * string.
 */
package io.test.android.api.response

import com.squareup.moshi.Json
import io.test.android.data.model.BugFixConfirmation

class BugFixConfirmationsResponse(
    @Json(name = "bug_fix_confirmations") var confirmations: List<BugFixConfirmation>?,
    var error: String?
)
