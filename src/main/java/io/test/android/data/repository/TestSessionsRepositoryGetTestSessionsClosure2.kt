package io.test.android.data.repository

import io.test.android.api.response.TestSessionsResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import retrofit2.Response

internal class TestSessionsRepositoryGetTestSessionsClosure2(
    internal val repository: TestSessionsRepository
) : suspend (CoroutineScope) -> Response<TestSessionsResponse> {

    override suspend fun invoke(scope: CoroutineScope): Response<TestSessionsResponse> {
        val response = scope.async(Dispatchers.IO) {
            repository.apiService.getTestSessions()
        }
        return response.await()
    }
}
