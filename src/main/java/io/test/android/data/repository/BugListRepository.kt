/*
 * Fetches a test cycle's bug list and its filter options from the backend for callers that
 * suspend. Both methods run the service call on the IO dispatcher and return the raw Retrofit
 * Response, so callers must check its status. The service is built once, from the token read when
 * the repository is constructed.
 */
package io.test.android.data.repository

import io.test.android.UserPreferences
import io.test.android.api.RetrofitFactory
import io.test.android.api.response.BugListResponse
import io.test.android.api.response.FilterOptionsResponse
import io.test.android.api.service.BaseApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import retrofit2.Response

class BugListRepository(preferences: UserPreferences) {
    private var apiService: BaseApiService = RetrofitFactory.create(preferences.apiToken)

    suspend fun getTestCycleBugs(
            testCycleId: Int,
            page: Int,
            perPage: Int,
            featureIds: List<String>?,
            severities: List<String>?,
            submitter: String?,
            order: String?,
            query: String?,
    ): Response<BugListResponse> {
        // The caller suspends until the IO task ends, and an error thrown by the call reaches the
        // caller through the scope.
        return coroutineScope { async(Dispatchers.IO) {
            apiService.getTestCycleBugs(testCycleId, page, perPage, featureIds, severities, submitter, order, query)
        }.await() }
    }

    suspend fun getFilterOptions(testCycleId: Int): Response<FilterOptionsResponse> {
        return coroutineScope { async(Dispatchers.IO) {
            apiService.getFilterOptions(testCycleId)
        }.await() }
    }
}
