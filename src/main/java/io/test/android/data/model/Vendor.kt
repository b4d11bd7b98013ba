/*
 * Moshi model of a vendor whose fields are both nullable: id defaults to null, name to an empty
 * string.
 */
package io.test.android.data.model

import com.squareup.moshi.Json

data class Vendor(
    @Json(name = "id")
    var id: Int? = null,
    @Json(name = "name")
    var name: String? = "",
)
