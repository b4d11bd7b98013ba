/*
 * Maps test_session to a non-null TestSession, unlike the nullable error string.
 */
package io.test.android.api.response

import com.squareup.moshi.Json
import io.test.android.data.model.TestSession

class TestSessionResponse(
    @Json(name = "test_session") var testSession: TestSession,
    var error: String?
)
