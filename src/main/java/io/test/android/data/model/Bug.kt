/*
 * Bug report decoded by Moshi from one JSON object, nesting product, test, feature, author and
 * attachment records as typed child objects.
 */
package io.test.android.data.model

import com.squareup.moshi.Json
import io.test.android.model.BugAttachment

data class Bug(
    @field:Json(name = "id") var id: Int? = null,
    @field:Json(name = "title") var title: String = "",
    @field:Json(name = "severity") var severity: String = "",
    @field:Json(name = "language") var language: String? = "",
    @field:Json(name = "location") var location: String? = null,
    @field:Json(name = "expected_result") var expectedResult: String? = null,
    @field:Json(name = "actual_result") var actualResult: String? = null,
    @field:Json(name = "status_for_tester") var status: String? = null,
    @field:Json(name = "created_at") var createdAt: String? = null,
    @field:Json(name = "steps") var steps: List<String>? = null,
    @field:Json(name = "attachments") var bugAttachments: List<BugAttachment>? = null,
    @field:Json(name = "product") var product: Product? = null,
    @field:Json(name = "test") var test: Test? = null,
    @field:Json(name = "feature") var feature: Feature? = null,
    @field:Json(name = "author") var author: Author? = null
)
