/*
 * Holds one chat message, filled either by Moshi through the field annotations or by hand from raw
 * JSON in fromJSONString. Neither path sets the three transient fields, so they keep their
 * defaults.
 */
package io.test.android.data.model

import com.squareup.moshi.Json
import org.json.JSONObject

data class ChatMessage(
        @field:Json(name = "id") var id: Int? = null,
        @field:Json(name = "body") var body: String? = null,
        @field:Json(name = "author") var author: Author? = null,
        @field:Json(name = "timestamp") var timestamp: Long? = null,
        @field:Json(name = "uid") var uid: String? = null,
        @Transient var isDelivered: Boolean = true,
        @Transient var isMarked: Boolean = false,
        @Transient var timePassed: String? = ""
) {
    companion object {

        /**
         * Returns null for null or empty input. Malformed JSON makes the JSONObject constructor
         * throw JSONException.
         */
        fun fromJSONString(jsonData: String?): ChatMessage? {
            if (jsonData.isNullOrEmpty()) {
                return null
            }

            val jsonObject = JSONObject(jsonData)

            val chatMessage = ChatMessage()

            chatMessage.id = jsonObject.optInt("id")
            // The body is read from html_body, not body. Missing keys give 0 or an empty string
            // through the opt getters.
            chatMessage.body = jsonObject.optString("html_body")

            val userInfo = jsonObject.optJSONObject("author")
            // If there is no author object, the safe calls pass null for id, name and type.
            val author = Author(userInfo?.optInt("id"))
            author.name = userInfo?.optString("name")
            author.type = userInfo?.optString("role")

            chatMessage.author = author

            chatMessage.timestamp = jsonObject.optLong("timestamp")
            chatMessage.uid = jsonObject.optString("uid")

            return chatMessage
        }

    }
}
