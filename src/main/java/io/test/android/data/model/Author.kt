/*
 * Author decoded by Moshi from the JSON keys id, type and name.
 */
package io.test.android.data.model

import com.squareup.moshi.Json

data class Author(
    @field:Json(name = "id") var id: Int?,
    @field:Json(name = "type") var type: String? = "",
    @field:Json(name = "name") var name: String? = ""
) {
    /**
     * A null id never matches, even if myId is valid.
     */
    fun isMe(myId: Int): Boolean = id != null && id == myId
}
