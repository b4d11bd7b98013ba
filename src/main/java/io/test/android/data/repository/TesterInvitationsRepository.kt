/*
 * Loads tester invitations through an API service that is built from the stored API token, and
 * runs the request on the IO dispatcher.
 */
package io.test.android.data.repository

import io.test.android.UserPreferences
import io.test.android.api.RetrofitFactory
import io.test.android.api.response.TesterInvitationsResponse
import io.test.android.api.service.BaseApiService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import retrofit2.Response

class TesterInvitationsRepository(preferences: UserPreferences) {

    /**
     * Because this is an internal var, code in the same module can replace the service after
     * construction.
     */
    internal var apiService: BaseApiService = RetrofitFactory.create(preferences.apiToken)

    /**
     * coroutineScope confines the async child, so the function returns only after the request
     * finishes, and any failure reaches the caller.
     */
    suspend fun testerInvitations(): Response<TesterInvitationsResponse> = coroutineScope {
        // the request itself runs on the IO dispatcher
        val response = async(Dispatchers.IO) {
            apiService.testerInvitations()
        }
        response.await()
    }
}
