/*
 * Minimal id-and-title record read from JSON with Moshi.
 */
package io.test.android.data.model

import com.squareup.moshi.Json

class Test(
    @field:Json(name = "id")
    val id: Int,
    @field:Json(name = "title")
    val title: String
)
