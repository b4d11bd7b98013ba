/*
 * Maps one test feature from JSON through Moshi; id, featureId and isReadConfirmationPresent have
 * no defaults, while text fields default to empty and enabledBugTypes to null.
 */
package io.test.android.data.model

import com.squareup.moshi.Json

data class TestFeature(
    @Json(name = "id")
    var id: Int,
    @Json(name = "feature_id")
    var featureId: Int,
    @Json(name = "title")
    var title: String = "",
    @Json(name = "howtofind")
    var howToFind: String? = "",
    @Json(name = "description")
    var description: String? = "",
    @Json(name = "tester_read_confirmation_present")
    var isReadConfirmationPresent: Boolean,
    @Json(name = "enabled_bug_types")
    var enabledBugTypes: List<String>? = null
)
