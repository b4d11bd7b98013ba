/*
 * Loads one bug report by id for callers that suspend. It runs the service call on the IO
 * dispatcher and returns the raw Retrofit Response without checking it. The service is built once,
 * from the token read at construction.
 */
package io.test.android.data.repository

import io.test.android.UserPreferences
import io.test.android.api.RetrofitFactory
import io.test.android.api.response.BugReportResponse
import io.test.android.api.service.BaseApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import retrofit2.Response

class BugReportRepository(preferences: UserPreferences) {
    private var apiService: BaseApiService = RetrofitFactory.create(preferences.apiToken)

    suspend fun getBugReport(bugId: Int): Response<BugReportResponse> {
        return coroutineScope {
            async(Dispatchers.IO) {
                apiService.getBugReport(bugId)
            }.await()
        }
    }
}
