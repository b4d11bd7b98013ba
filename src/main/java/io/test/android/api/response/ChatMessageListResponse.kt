/*
 * Wraps the chat_messages JSON list, which is declared non-null and has no error field.
 */
package io.test.android.api.response

import com.squareup.moshi.Json
import io.test.android.data.model.ChatMessage

data class ChatMessageListResponse(
    @Json(name = "chat_messages") val chatMessages: List<ChatMessage>
)
