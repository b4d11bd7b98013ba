/*
 * Holds one bug report as read from JSON through Moshi. Each @Json name ties a snake_case key to a
 * property. Nested lists and objects carry the steps, attachments, device lists, test, feature and
 * author.
 */
package io.test.android.data.model

import com.squareup.moshi.Json

/**
 * Every property has a default, so an instance can be built with no arguments. Title and severity
 * default to empty strings; the rest default to null. The status property reads the
 * status_for_tester key and shares the BugType type with bugType.
 */
data class BugReport(
    @Json(name = "id") var id: Int? = null,
    @Json(name = "title") var title: String = "",
    @Json(name = "severity") var severity: String = "",
    @Json(name = "location") var location: String? = null,
    @Json(name = "suggestion") var suggestion: String? = null,
    @Json(name = "expected_result") var expectedResult: String? = null,
    @Json(name = "actual_result") var actualResult: String? = null,
    @Json(name = "created_at") var createdAt: String? = null,
    @Json(name = "steps") var steps: List<String>? = null,
    @Json(name = "attachments") var attachments: List<BugReportAttachment>? = null,
    @Json(name = "devices") var devices: List<ReportedDevice>? = null,
    @Json(name = "positive_reproduction_devices") var positiveReproductionDevices: List<ReportedDevice>? = null,
    @Json(name = "negative_reproduction_devices") var negativeReproductionDevices: List<ReportedDevice>? = null,
    @Json(name = "test") var test: Test? = null,
    @Json(name = "feature") var feature: Feature? = null,
    @Json(name = "author") var author: Author? = null,
    @Json(name = "status_for_tester") var status: BugType? = null,
    @Json(name = "bug_type") var bugType: BugType? = null
)
