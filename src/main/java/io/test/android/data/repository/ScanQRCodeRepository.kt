/*
 * Signs the user in by sending a scanned QR code to the API. It keeps the returned user in
 * preferences. qrAuth runs the call on the IO dispatcher, saves the session from the response
 * body, and returns the raw response.
 */
package io.test.android.data.repository

import io.test.android.UserPreferences
import io.test.android.api.RetrofitFactory
import io.test.android.api.response.LoginResponse
import io.test.android.api.service.BaseApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import retrofit2.Response

class ScanQRCodeRepository(userPreferences: UserPreferences) {
    private val preferences = userPreferences
    private var apiService: BaseApiService = RetrofitFactory.create(preferences.apiToken)

    suspend fun qrAuth(code: String): Response<LoginResponse> {
        // The session is saved whatever the status code. On a failed response the body is normally
        // null, so nothing is stored.
        return qrAuthAsync(code).also {
            saveSession(it.body())
        }
    }

    private suspend fun qrAuthAsync(code: String): Response<LoginResponse> {
        return coroutineScope {
            async(Dispatchers.IO) {
                apiService.qrAuth(code)
            }.await()
        }
    }

    private fun saveSession(response: LoginResponse?) {
        // A null body or a null user leaves preferences unchanged.
        response?.user?.let {
            preferences.saveUserData(it)
        }
    }

    fun isLoggedIn(): Boolean {
        return preferences.isLoggedIn
    }
}
