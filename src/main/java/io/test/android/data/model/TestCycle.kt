/*
 * Describes one test cycle read from JSON by Moshi: text fields such as dates and goal, plus a
 * nested environment object and lists of payouts and features.
 */
package io.test.android.data.model

import com.squareup.moshi.Json

/**
 * Text properties default to empty strings and nested objects or lists to null. Only companyName
 * is non-nullable, and start_at and end_at stay unparsed strings here.
 */
data class TestCycle(
    @field:Json(name = "id")
    var id: Int? = null,
    @field:Json(name = "title")
    var title: String? = "",
    @field:Json(name = "testing_type")
    var testingType: String? = "",
    @field:Json(name = "end_at")
    var endAt: String? = "",
    @field:Json(name = "start_at")
    var startAt: String? = "",
    @field:Json(name = "company_name")
    var companyName: String = "",
    @field:Json(name = "goal")
    var goal: String? = "",
    @field:Json(name = "out_of_scope")
    var outOfScope: String? = "",
    @field:Json(name = "additional_requirements")
    var additionalRequirements: String? = "",
    @field:Json(name = "logo")
    var logo: String? = "",
    @field:Json(name = "category_icon_name")
    var categoryIconName: String? = "",
    @field:Json(name = "category")
    var category: String? = "",
    @field:Json(name = "customer_test_environment")
    var customerTestEnvironment: CustomerTestEnvironment? = null,
    @field:Json(name = "tester_payout")
    var testerPayouts: List<TesterPayout>? = null,
    @field:Json(name = "test_features")
    var testFeatures: List<TestFeature>? = null
)
