/*
 * Sends a sign-up request to the API on the IO dispatcher. The response body is Unit, so callers
 * judge the outcome from the status code alone.
 */
package io.test.android.data.repository

import io.test.android.UserPreferences
import io.test.android.api.RetrofitFactory
import io.test.android.api.request.SignUpRequest
import io.test.android.api.service.BaseApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import retrofit2.Response

class SignUpRepository(preferences: UserPreferences) {
    /**
     * The API token is read once, at construction.
     */
    private var apiService: BaseApiService = RetrofitFactory.create(preferences.apiToken)

    suspend fun signUp(request: SignUpRequest): Response<Unit> =
        coroutineScope {
            async(Dispatchers.IO) {
                apiService.signUp(request)
            }.await()
        }
}
