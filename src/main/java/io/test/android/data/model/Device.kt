/*
 * Device record that Moshi fills from the JSON fields id, name and icon_name, all nullable.
 */
package io.test.android.data.model

import com.squareup.moshi.Json

data class Device(
        @field:Json(name = "id") var id: Int? = null,
        @field:Json(name = "name") var name: String? = "",
        @field:Json(name = "icon_name") var iconName: String? = ""
)
