/*
 * Holds the device configurations a bug fix confirmation may run on, and turns them into a flat
 * list of choices for the device select dialog. The data comes in through Moshi, using the Json
 * names, or through fromJSONObject. deviceSelectOptions then expands each configuration into
 * SelectedDevice values.
 */
package io.test.android.model.devices

import com.squareup.moshi.Json
import io.test.android.data.model.Browser
import io.test.android.data.model.Category
import io.test.android.data.model.OperatingSystem
import io.test.android.model.SelectedDevice
import org.json.JSONObject

/**
 * Devices a bug fix confirmation execution may be done on:
 * {"device_configurations": [{"id", "name", "category": {"key"}, "operating_system": {"key"}, "browsers": [{"id", "name"}]}]}
 */
class DeviceRequirement(
    @Json(name = "device_configurations") var deviceConfigurations: List<DeviceConfiguration> = emptyList()
) {

    class DeviceConfiguration(
        @Json(name = "id") var id: Int,
        @Json(name = "name") var name: String,
        @Json(name = "category") var category: Category? = null,
        @Json(name = "operating_system") var operatingSystem: OperatingSystem? = null,
        @Json(name = "browsers") var browsers: List<Browser>? = null
    )

    // One option per configuration without browsers, else one per browser
    fun deviceSelectOptions(): List<SelectedDevice> = deviceConfigurations.flatMap { configuration ->
        val iconName = "ic_devices_${configuration.category?.key}_${configuration.operatingSystem?.key}"
        /**
         * Example: "Pixel" with the browsers Chrome and Firefox gives "Pixel - Chrome" and "Pixel
         * - Firefox", both with the configuration id. "Pixel" without browsers gives one "Pixel"
         * with a null browser id. A missing category or system shows as "null" in the icon name,
         * because Kotlin templates print null that way.
         */
        val browsers = configuration.browsers
        if (browsers.isNullOrEmpty()) {
            listOf(SelectedDevice(configuration.id, null, configuration.name, iconName))
        } else {
            browsers.map { browser ->
                SelectedDevice(configuration.id, browser.id, "${configuration.name} - ${browser.name}", iconName)
            }
        }
    }

    companion object {
        /**
         * A missing device_configurations array gives an empty requirement. A missing id or name,
         * on a configuration or on a browser, makes getInt or getString throw JSONException. A
         * missing key gives an empty string through optString. browsers is always a list here,
         * maybe empty, and deviceSelectOptions treats an empty list like null.
         */
        fun fromJSONObject(json: JSONObject): DeviceRequirement {
            val configurations = ArrayList<DeviceConfiguration>()
            val configurationsJson = json.optJSONArray("device_configurations")
            // The bound is 0 when the array is absent, so the !! is reached only with a non-null
            // array.
            for (i in 0 until (configurationsJson?.length() ?: 0)) {
                val configurationJson = configurationsJson!!.getJSONObject(i)
                val browsers = ArrayList<Browser>()
                val browsersJson = configurationJson.optJSONArray("browsers")
                for (j in 0 until (browsersJson?.length() ?: 0)) {
                    val browserJson = browsersJson!!.getJSONObject(j)
                    browsers.add(Browser(id = browserJson.getInt("id"), name = browserJson.getString("name")))
                }
                configurations.add(
                    DeviceConfiguration(
                        id = configurationJson.getInt("id"),
                        name = configurationJson.getString("name"),
                        category = configurationJson.optJSONObject("category")?.let { Category(key = it.optString("key")) },
                        operatingSystem = configurationJson.optJSONObject("operating_system")
                            ?.let { OperatingSystem(key = it.optString("key")) },
                        browsers = browsers
                    )
                )
            }
            return DeviceRequirement(configurations)
        }
    }
}
