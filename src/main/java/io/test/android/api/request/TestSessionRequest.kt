/*
 * Wraps an optional test session under the JSON key "test_session".
 */
package io.test.android.api.request

import com.squareup.moshi.Json
import io.test.android.data.model.TestSession

data class TestSessionRequest(
    @Json(name = "test_session")
    val testSession: TestSession?
)
