/*
 * Fetches the current user's referrals from the API and returns the raw Retrofit response, so
 * callers check the status and body themselves.
 */
package io.test.android.data.repository

import io.test.android.UserPreferences
import io.test.android.api.RetrofitFactory
import io.test.android.api.response.ReferralsResponse
import io.test.android.api.service.BaseApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import retrofit2.Response

class ReferralsRepository(preferences: UserPreferences) {
    /**
     * The API token is read from preferences once, when this repository is built.
     */
    private var apiService: BaseApiService = RetrofitFactory.create(preferences.apiToken)

    suspend fun referrals(): Response<ReferralsResponse> =
        coroutineScope {
            // The call runs on the IO dispatcher, and any exception it throws comes back to the
            // caller through await.
            async(Dispatchers.IO) {
                apiService.referrals()
            }.await()
        }
}
