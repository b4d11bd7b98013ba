/*
 * Fetches paged bug fix confirmations through a service built from the stored API token, running
 * each request on the IO dispatcher and returning the raw Retrofit Response so callers check
 * status and body themselves.
 */
package io.test.android.data.repository

import io.test.android.UserPreferences
import io.test.android.api.RetrofitFactory
import io.test.android.api.response.BugFixConfirmationsResponse
import io.test.android.api.service.BaseApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import retrofit2.Response

class BugFixConfirmationsRepository(
    preferences: UserPreferences
) {
    /**
     * The token is read only once, at construction, so a later token change needs a new
     * repository.
     */
    private var apiService: BaseApiService = RetrofitFactory.create(preferences.apiToken)


    suspend fun availableBugFixConfirmations(page:Int, limit: Int): Response<BugFixConfirmationsResponse> = coroutineScope {
        val response =
            async(Dispatchers.IO) {
                apiService.availableBugFixConfirmations(
                    page, limit
                )
            }
        response.await()
    }

}
