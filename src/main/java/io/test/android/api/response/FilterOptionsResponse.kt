/*
 * Moshi maps the filter key to nullable FilterOptions, plus an error string.
 */
package io.test.android.api.response

import com.squareup.moshi.Json
import io.test.android.data.model.FilterOptions

data class FilterOptionsResponse(
    @Json(name = "filter") var filterOptions: FilterOptions?,
    var error: String?
)
