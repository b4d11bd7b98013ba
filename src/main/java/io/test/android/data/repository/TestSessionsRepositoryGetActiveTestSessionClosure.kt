/*
 * Asks the repository for the active test session on the IO dispatcher, in a scope the caller
 * supplies, and suspends until that response arrives.
 */
package io.test.android.data.repository

import io.test.android.api.response.TestSessionResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import retrofit2.Response

internal class TestSessionsRepositoryGetActiveTestSessionClosure(
    internal val repository: TestSessionsRepository
) : suspend (CoroutineScope) -> Response<TestSessionResponse> {

    override suspend fun invoke(scope: CoroutineScope): Response<TestSessionResponse> {
        // The async block is a separate closure object built from this closure, not an inline
        // lambda.
        val response = scope.async(
            Dispatchers.IO,
            block = TestSessionsRepositoryGetActiveTestSessionResponseClosure(this)
        )
        return response.await()
    }
}
