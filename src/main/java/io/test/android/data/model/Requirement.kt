/*
 * Holds one test requirement decoded by Moshi, with each snake_case JSON key bound to a property
 * through a field-level Json name.
 */
package io.test.android.data.model

import com.squareup.moshi.Json

/**
 * Every property is a nullable var with a default, so browser_based defaults to false and all
 * others to null; the minimum and maximum version keys reuse the OperatingSystem type.
 */
data class Requirement(
    @field:Json(name = "id")
    var id: Int? = null,
    @field:Json(name = "browser_based")
    var isBrowserBased: Boolean? = false,
    @field:Json(name = "browsers")
    var browsers: List<Browser>? = null,
    @field:Json(name = "category")
    var category: Category? = null,
    @field:Json(name = "devices")
    var devices: List<Device>? = null,
    @field:Json(name = "vendor")
    var vendor: Vendor? = null,
    @field:Json(name = "operating_system")
    var operatingSystem: OperatingSystem? = null,
    @field:Json(name = "min_operating_system_version")
    var minOperatingSystem: OperatingSystem? = null,
    @field:Json(name = "max_operating_system_version")
    var maxOperatingSystem: OperatingSystem? = null
)
