/*
 * Wraps one chat_message object, declared non-null, with no error field.
 */
package io.test.android.api.response

import com.squareup.moshi.Json
import io.test.android.data.model.ChatMessage

data class ChatMessageResponse(@Json(name = "chat_message") val chatMessage: ChatMessage)
