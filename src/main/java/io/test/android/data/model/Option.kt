package io.test.android.data.model

import com.squareup.moshi.Json

/**
 * An option used in the filter options.
 *
 * @property key
 * @property name
 */
data class Option(
    @field:Json(name = "key")
    var key: String,

    @field:Json(name = "name")
    var name: String
)
