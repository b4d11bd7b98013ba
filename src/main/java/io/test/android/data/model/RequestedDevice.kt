package io.test.android.data.model

import com.squareup.moshi.Json

/**
 * Requested device
 *
 * @property requirementId
 * @property requirement
 */
data class RequestedDevice(
    @field:Json(name = "test_scenario_requirement_id")
    var requirementId: Int? = null,

    @field:Json(name = "requirement")
    var requirement: Requirement? = null
)
