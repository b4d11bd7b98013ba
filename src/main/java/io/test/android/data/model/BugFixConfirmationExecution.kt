/*
 * One run of a bug fix confirmation as decoded by Moshi, with its device requirements and timing.
 */
package io.test.android.data.model

import com.squareup.moshi.Json
import io.test.android.model.devices.DeviceRequirement

class BugFixConfirmationExecution(
    @field:Json(name = "id") var id: Int? = null,
    @field:Json(name = "status") var status: String = "",
    @field:Json(name = "time_left") var timeLeft: Long? = null,
    @field:Json(name = "expire_at") var expireAt: Long? = null,
    @field:Json(name = "requirements") var deviceRequirement: DeviceRequirement? = null,
    @field:Json(name = "created_at") var createdAt: String = ""
)
