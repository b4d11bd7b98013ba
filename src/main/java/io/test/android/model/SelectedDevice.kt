package io.test.android.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * One choice of the device select dialog: a device configuration, with one of its browsers when it has any.
 */
class SelectedDevice(
    val deviceConfigurationId: Int,
    val browserId: Int?,
    val deviceName: String,
    val deviceIconName: String
) {
    // {"id": <configuration id>} or {"id": <configuration id>, "browsers": [{"id": <browser id>}]}
    fun toJson(): String {
        val json = JSONObject().put("id", deviceConfigurationId)
        // Without a browser the "browsers" key is left out entirely, rather than written as null
        // or as an empty array.
        if (browserId != null) {
            json.put("browsers", JSONArray().put(JSONObject().put("id", browserId)))
        }
        return json.toString()
    }
}
