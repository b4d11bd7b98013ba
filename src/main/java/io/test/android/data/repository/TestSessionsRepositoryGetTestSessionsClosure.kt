/*
 * Fetches the test session list through the repository's API service on the IO dispatcher, inside
 * the caller's scope, and returns the Retrofit response unchanged.
 */
package io.test.android.data.repository

import io.test.android.api.response.TestSessionListResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import retrofit2.Response

internal class TestSessionsRepositoryGetTestSessionsClosure(
    internal val repository: TestSessionsRepository
) : suspend (CoroutineScope) -> Response<TestSessionListResponse> {

    override suspend fun invoke(scope: CoroutineScope): Response<TestSessionListResponse> {
        val response = scope.async(Dispatchers.IO) {
            repository.apiService.getTestSessions()
        }
        // The caller suspends here, and an error thrown by the request is rethrown from await.
        return response.await()
    }
}
