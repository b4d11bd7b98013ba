/*
 * Calls getActiveTestSession on the repository's apiService, which it reaches through the outer
 * closure's repository property. It runs in the calling coroutine's context, with no switch to
 * Dispatchers.IO.
 */
package io.test.android.data.repository

import io.test.android.api.response.TestSessionResponse
import kotlinx.coroutines.CoroutineScope
import retrofit2.Response

// Fetches the active test session through the enclosing repository's API service
internal class TestSessionsRepositoryGetActiveTestSessionResponseClosure(
    private val outer: TestSessionsRepositoryGetActiveTestSessionClosure
) : suspend (CoroutineScope) -> Response<TestSessionResponse> {

    override suspend fun invoke(scope: CoroutineScope): Response<TestSessionResponse> {
        return outer.repository.apiService.getActiveTestSession()
    }
}
