/*
 * Gets the test session length options from the repository's API service on the IO dispatcher and
 * returns the Retrofit response unchanged.
 */
package io.test.android.data.repository

import io.test.android.data.model.Option

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import retrofit2.Response

internal class TestSessionsRepositoryGetTestSessionLengthsClosure(
    internal val repository: TestSessionsRepository
) : suspend (CoroutineScope) -> Response<List<Option>> {

    override suspend fun invoke(scope: CoroutineScope): Response<List<Option>> {
        // Because async runs in the caller's scope, a failed request also cancels that scope, not
        // only this call.
        val response = scope.async(Dispatchers.IO) {
            repository.apiService.getTestSessionLengths()
        }
        return response.await()
    }
}
