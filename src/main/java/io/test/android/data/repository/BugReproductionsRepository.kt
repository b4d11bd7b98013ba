/*
 * Wraps the bug reproduction API calls, running each request on the IO dispatcher and suspending
 * the caller until it completes.
 */
package io.test.android.data.repository

import io.test.android.UserPreferences
import io.test.android.api.RetrofitFactory
import io.test.android.api.response.BugReproductionsResponse
import io.test.android.api.service.BaseApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import retrofit2.Response

class BugReproductionsRepository(preferences: UserPreferences) {

    /**
     * Built once from the token read at construction, so a later token change is not seen by this
     * instance.
     */
    private var apiService: BaseApiService = RetrofitFactory.create(preferences.getApiToken())

    suspend fun invitationsNeedingReproduction(page: Int, perPage: Int): Response<BugReproductionsResponse> = coroutineScope {
        async(Dispatchers.IO) {
            apiService.invitationsNeedingReproduction(page, perPage)
        }.await()
    }

    suspend fun declineReproduction(id: Int) = coroutineScope {
        async(Dispatchers.IO) {
            // Reduces the reply to whether the HTTP status was 2xx, dropping the body and error
            // details.
            apiService.declineReproduction(id).isSuccessful
        }.await()
    }
}
