/*
 * Bug type record that Moshi fills from the JSON keys key, icon_name and name.
 */
package io.test.android.data.model

import com.squareup.moshi.Json

data class BugType(
        @field:Json(name = "key") var key: String? = null,
        @field:Json(name = "icon_name") var iconName: String = "",
        @field:Json(name = "name") var name: String = ""
)
