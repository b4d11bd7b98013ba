/*
 * Pairs an id with a title. Its @field:Json names match the property names, so
 * FieldJsonNamesFactory applies no renaming.
 */
package io.test.android.data.model

import com.squareup.moshi.Json

data class Feature(
    @field:Json(name = "id") var id: Int? = null,
    @field:Json(name = "title") var title: String? = null
)
