/*
 * Fetches invitation details and unlocks invitations through a Retrofit service built from the
 * stored API token. Each method suspends until the raw Response returns, leaving status and body
 * checks to callers.
 */
package io.test.android.data.repository

import io.test.android.UserPreferences
import io.test.android.api.RetrofitFactory
import io.test.android.api.response.InvitationAccessResponse
import io.test.android.api.response.InvitationDetailsResponse
import io.test.android.api.service.BaseApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import retrofit2.Response

class InvitationDetailsRepository(
    preferences: UserPreferences
) {

    /**
     * The token is read once at construction, so a token saved later is not used; the module can
     * replace this service.
     */
    internal var apiService: BaseApiService = RetrofitFactory.create(
        apiToken = preferences.getApiToken()
    )

    suspend fun invitationDetails(id: Int): Response<InvitationDetailsResponse> = coroutineScope {
        // Async with an immediate await only moves the call onto Dispatchers.IO; exceptions
        // propagate out of coroutineScope.
        val response = async(Dispatchers.IO) {
            return@async apiService.invitationDetails(id)
        }
        return@coroutineScope response.await()
    }

    suspend fun unlockInvitation(id: Int): Response<InvitationAccessResponse> = coroutineScope {
        val response = async(Dispatchers.IO) {
            return@async apiService.unlockInvitation(id)
        }
        return@coroutineScope response.await()
    }

}
