/*
 * Wraps the test-session calls on BaseApiService as suspend functions that return the raw Retrofit
 * Response, so callers check status and body themselves. Create, extend and end each start their
 * call with async on Dispatchers.IO inside coroutineScope, then await it. The other three methods
 * pass coroutineScope a closure object that holds this repository. Those closures reach the
 * service through the internal apiService field.
 */
package io.test.android.data.repository

import io.test.android.UserPreferences
import io.test.android.api.RetrofitFactory
import io.test.android.api.request.TestSessionRequest
import io.test.android.api.response.TestSessionListResponse
import io.test.android.api.response.TestSessionResponse
import io.test.android.api.service.BaseApiService
import io.test.android.data.model.Option
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import retrofit2.Response

class TestSessionsRepository(preferences: UserPreferences) {

    /**
     * Built once from the token read at construction, so a later token change has no effect here
     * unless this var is reassigned from within the module.
     */
    internal var apiService: BaseApiService = RetrofitFactory.create(preferences.getApiToken())

    suspend fun getTestSessions(): Response<TestSessionListResponse> {
        return coroutineScope(TestSessionsRepositoryGetTestSessionsClosure(this))
    }

    suspend fun createTestSession(request: TestSessionRequest): Response<TestSessionResponse> {
        return coroutineScope {
            // Await below suspends until the IO-dispatched call finishes; if the call throws, the
            // scope is cancelled and coroutineScope rethrows the exception to the caller.
            val response: Deferred<Response<TestSessionResponse>> = async(Dispatchers.IO) {
                apiService.createTestSession(request)
            }

            response.await()
        }
    }

    suspend fun extendTestSession(request: TestSessionRequest): Response<TestSessionResponse> {
        return coroutineScope {
            val response: Deferred<Response<TestSessionResponse>> = async(Dispatchers.IO) {
                apiService.extendTestSession(request)
            }

            response.await()
        }
    }

    suspend fun endTestSession(request: TestSessionRequest): Response<TestSessionResponse> {
        return coroutineScope {
            val response: Deferred<Response<TestSessionResponse>> = async(Dispatchers.IO) {
                apiService.endTestSession(request)
            }

            response.await()
        }
    }

    suspend fun getActiveTestSession(): Response<TestSessionResponse> {
        return coroutineScope(TestSessionsRepositoryGetActiveTestSessionClosure(this))
    }

    suspend fun getTestSessionLengths(): Response<List<Option>> {
        return coroutineScope(TestSessionsRepositoryGetTestSessionLengthsClosure(this))
    }

}
