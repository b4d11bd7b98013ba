/*
 * Wraps a single chat message under the JSON key "chat_message" for Moshi.
 */
package io.test.android.api.request

import com.squareup.moshi.Json
import io.test.android.data.model.ChatMessage

data class ChatMessageRequest(
    @Json(name = "chat_message")
    val chatMessage: ChatMessage
)
