/*
 * Builds a BugFixConfirmationExecutionLegacy from one JSON object, reading id, status and
 * created_at as required values and turning the optional time_left into both a remaining duration
 * and an absolute deadline.
 */
package io.test.android.model

import io.test.android.model.devices.DeviceRequirement
import io.test.android.util.Util
import org.json.JSONObject

class BugFixConfirmationExecutionLegacy(var id: Int? = null,
                                  var status: String = "",
                                  var timeLeft: Long? = null,
                                  var expireAt: Long? = null,
                                  var deviceRequirement: DeviceRequirement? = null,
                                  var createdAt: String = "") {

    companion object {
        fun fromJSONObject(bugFixConfirmationExecution: JSONObject): BugFixConfirmationExecutionLegacy {
            val bugFixConfirmationExecutionEntity = BugFixConfirmationExecutionLegacy()

            bugFixConfirmationExecutionEntity.id = bugFixConfirmationExecution.getInt("id")
            bugFixConfirmationExecutionEntity.status = bugFixConfirmationExecution.getString("status")
            // time_left is treated as seconds: 90 gives timeLeft 90000 ms and expireAt the current
            // clock plus 90000. expireAt is fixed at parse time, and when getLongOrNull yields
            // null both fields stay null.
            Util.getLongOrNull(bugFixConfirmationExecution, "time_left")?.let {
                bugFixConfirmationExecutionEntity.timeLeft = it * 1000
                bugFixConfirmationExecutionEntity.expireAt = System.currentTimeMillis() + it * 1000
            }
            bugFixConfirmationExecutionEntity.createdAt = bugFixConfirmationExecution.getString("created_at")
            // Only the key's presence is checked before the object goes to
            // DeviceRequirement.fromJSONObject; without the key deviceRequirement stays null.
            if (bugFixConfirmationExecution.has("requirements")) {
                val requirements = bugFixConfirmationExecution.getJSONObject("requirements")
                bugFixConfirmationExecutionEntity.deviceRequirement = DeviceRequirement.fromJSONObject(requirements)
            }

            return bugFixConfirmationExecutionEntity
        }
    }
}
