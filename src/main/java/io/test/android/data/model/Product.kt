package io.test.android.data.model

import com.squareup.moshi.Json

/**
 * Product for execution by specified properties
 *
 * @property id
 * @property name
 * @property appType
 */
class Product(
    @field:Json(name = "id")
    val id: Int,

    @field:Json(name = "name")
    val name: String,

    @field:Json(name = "app_type")
    val appType: String
)
