/*
 * Moshi reads the test_sessions key into a nullable session list, with an error string.
 */
package io.test.android.api.response

import com.squareup.moshi.Json
import io.test.android.data.model.TestSession

class TestSessionListResponse(
    @Json(name = "test_sessions") var testSessions: List<TestSession>?,
    var error: String?
)
