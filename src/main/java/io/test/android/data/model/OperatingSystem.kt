package io.test.android.data.model

import com.squareup.moshi.Json

/**
 * Operating system with the specified information
 *
 * @property id
 * @property name
 * @property key
 */
data class OperatingSystem(
    @field:Json(name = "id")
    var id: Int? = null,

    @field:Json(name = "name")
    var name: String? = "",

    @field:Json(name = "key")
    var key: String? = ""
)
