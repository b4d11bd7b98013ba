package io.test.android.data.model

import com.squareup.moshi.Json

/**
 * Filter options.
 *
 * @property features
 * @property severities
 * @property submitters
 */
data class FilterOptions(
    @field:Json(name = "features")
    var features: List<Option>,

    @field:Json(name = "severities")
    var severities: List<Option>,

    @field:Json(name = "submitters")
    var submitters: List<Option>
)
