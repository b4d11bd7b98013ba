/*
 * Logs in through a Retrofit service built from the stored API token and keeps the returned user
 * in UserPreferences. Login awaits the network call on the IO dispatcher, saves the session, then
 * hands the Response back; login state is read from preferences.
 */
package io.test.android.data.repository

import io.test.android.UserPreferences
import io.test.android.api.RetrofitFactory
import io.test.android.api.request.LoginRequest
import io.test.android.api.response.LoginResponse
import io.test.android.api.service.BaseApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import retrofit2.Response

class LoginRepository(
    private val preferences: UserPreferences
) {

    internal var apiService: BaseApiService = RetrofitFactory.create(
        apiToken = preferences.getApiToken()
    )

    suspend fun login(body: LoginRequest): Response<LoginResponse> {
        val response = loginAsync(body)
        // Retrofit's body() is null for unsuccessful responses, so nothing is saved then, yet the
        // response is still returned.
        saveSession(response.body())
        return response
    }

    private fun saveSession(response: LoginResponse?) {
        // A body without a user leaves stored data unchanged.
        response?.user?.let {
            preferences.saveUserData(it)
        }
    }

    internal suspend fun loginAsync(body: LoginRequest): Response<LoginResponse> = coroutineScope {
        val response = async(Dispatchers.IO) {
            return@async apiService.login(body)
        }
        return@coroutineScope response.await()
    }

    fun isLoggedIn(): Boolean {
        return preferences.isLoggedIn()
    }
}
