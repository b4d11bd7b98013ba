/*
 * Holds one bug report attachment, mapping snake_case JSON keys to properties through Moshi.
 */
package io.test.android.data.model

import com.squareup.moshi.Json

/**
 * Every property defaults to null; thumbnailUrls maps string keys to string values.
 */
data class BugReportAttachment(
    @Json(name = "id") var id: Int? = null,
    @Json(name = "content_type") var contentType: String? = null,
    @Json(name = "file_type") var fileType: String? = null,
    @Json(name = "url") var url: String? = null,
    @Json(name = "thumbnail_urls") var thumbnailUrls: Map<String, String>? = null
)
