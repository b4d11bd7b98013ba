/*
 * Maps one test session from JSON through Moshi, with every field nullable and defaulted, so any
 * missing key leaves that field null.
 */
package io.test.android.data.model

import com.squareup.moshi.Json
import kotlin.jvm.Transient

data class TestSession(
    @Json(name = "id")
    var id: Int? = null,
    @Json(name = "annotations")
    var annotations: String? = null,
    @Json(name = "ends_at")
    var endsAt: String? = null,
    @Json(name = "bug_count")
    var bugCount: Int? = null,
    @Json(name = "user_story_count")
    var userStoryCount: Int? = null,
    @Json(name = "test_cycle_id")
    var testCycleId: Int? = null,
    @Json(name = "length")
    var length: Int? = null,
    @Json(name = "tester_invitation_id")
    var testerInvitationId: Int? = null,
    @Json(name = "extention_reason")
    val extentionReason: String? = null,

    @Transient
    var isCollapsed: Boolean = false
)
