/*
 * Category record that Moshi fills from the JSON fields id, name and key, all nullable.
 */
package io.test.android.data.model

import com.squareup.moshi.Json

data class Category(
        @field:Json(name = "id") var id: Int? = null,
        @field:Json(name = "name") var name: String? = "",
        @field:Json(name = "key") var key: String? = ""
)
