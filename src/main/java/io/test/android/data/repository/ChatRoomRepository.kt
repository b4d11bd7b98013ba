/*
 * Fetches and posts chat messages for a test cycle through a Retrofit service built from the
 * stored API token. Each call runs on the IO dispatcher and hands back the raw Retrofit Response,
 * so callers must check its status.
 */
package io.test.android.data.repository

import io.test.android.UserPreferences
import io.test.android.api.RetrofitFactory
import io.test.android.api.request.ChatMessageRequest
import io.test.android.api.response.ChatMessageListResponse
import io.test.android.api.response.ChatMessageResponse
import io.test.android.api.service.BaseApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import retrofit2.Response

class ChatRoomRepository(
        val preferences: UserPreferences
) {

    /**
     * The token is read once, when the repository is built.
     */
    private var apiService: BaseApiService = RetrofitFactory.create(preferences.apiToken)

    // The service's second parameter is left at its default value.
    suspend fun getChatMessages(testCycleId: Int, beforeId: Int?): Response<ChatMessageListResponse> = coroutineScope {
        // Awaiting straight after async only moves the call onto the IO dispatcher; coroutineScope
        // passes any thrown error up to the caller.
        async(Dispatchers.IO) { apiService.getChatMessages(testCycleId, beforeId = beforeId) }.await()
    }

    suspend fun sendChatMessage(id: Int, request: ChatMessageRequest): Response<ChatMessageResponse> = coroutineScope {
        // Runs on the IO dispatcher the same way as getChatMessages.
        async(Dispatchers.IO) { apiService.sendChatMessage(id, request) }.await()
    }
}
