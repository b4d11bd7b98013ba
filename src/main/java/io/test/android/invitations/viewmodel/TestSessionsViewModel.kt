/*
 * Runs each test-session request against the repository inside viewModelScope and publishes the
 * outcome through LiveData streams that the UI observes. Every public method follows the same
 * path: it builds a request if one is needed, awaits the repository call, and on success posts the
 * payload to its own LiveData. Otherwise it parses the error body as ErrorResponse with Moshi and
 * posts the message to the shared error stream. A thrown exception also lands in error, as its
 * message, so one stream carries failures from all six operations and the latest one overwrites
 * earlier ones. Only getActiveTestSession reports a non-success differently, and no call depends
 * on another running first.
 */
package io.test.android.invitations.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import io.test.android.api.request.TestSessionRequest
import io.test.android.api.response.ErrorResponse
import io.test.android.data.model.Option
import io.test.android.data.model.TestSession
import io.test.android.data.repository.TestSessionsRepository
import kotlinx.coroutines.launch

class TestSessionsViewModel(private val repository: TestSessionsRepository) : ViewModel() {

    /**
     * A plain field rather than LiveData, so nothing is notified when it changes; only
     * getTestSessions sets and clears it.
     */
    var isLoading: Boolean = false

    private val _testSessions = MutableLiveData<List<TestSession>?>()
    /**
     * Each public stream exposes its private MutableLiveData under the read-only LiveData type, so
     * values are posted only from inside this class.
     */
    var testSessions: LiveData<List<TestSession>?> = _testSessions

    private val _createTestSessionResponse = MutableLiveData<TestSession?>()
    var createTestSessionResponse: LiveData<TestSession?> = _createTestSessionResponse

    private val _extendTestSessionResponse = MutableLiveData<TestSession?>()
    var extendTestSessionResponse: LiveData<TestSession?> = _extendTestSessionResponse

    private val _endTestSessionResponse = MutableLiveData<TestSession?>()
    var endTestSessionResponse: LiveData<TestSession?> = _endTestSessionResponse

    private val _activeTestSession = MutableLiveData<TestSession?>()
    var activeTestSession: LiveData<TestSession?> = _activeTestSession

    private val _inactiveTestSession = MutableLiveData<Boolean?>()
    var inactiveTestSession: LiveData<Boolean?> = _inactiveTestSession

    private val _testSessionLengths = MutableLiveData<List<Option>?>()
    var testSessionLengths: LiveData<List<Option>?> = _testSessionLengths

    private val _error = MutableLiveData<String?>()
    /**
     * Unlike the other streams, this one keeps the MutableLiveData type.
     */
    val error = _error

    fun getTestSessions() {
        viewModelScope.launch {
            try {
                // Set inside the coroutine; the finally block resets it after success, an error
                // response or a thrown exception alike.
                isLoading = true
                val response = repository.getTestSessions()
                if (response.isSuccessful) {
                    // A null body or a null testSessions field posts null, which observers receive
                    // as a value like any list.
                    _testSessions.value = response.body()?.testSessions
                } else {
                    // The same error-parsing steps repeat in every method except
                    // getActiveTestSession; each builds a fresh Moshi instance and adapter per
                    // failed call.
                    val moshi = Moshi.Builder().build()
                    val jsonAdapter = moshi.adapter(ErrorResponse::class.java)
                    var errorResponse: ErrorResponse? = null
                    // When errorBody() is null, the let block is skipped and errorResponse stays
                    // null, so null is posted to error.
                    response.errorBody()?.string()?.let {
                        try {
                            errorResponse = jsonAdapter.fromJson(it)
                        } catch (e: JsonDataException) {
                            // Only a body whose JSON does not match ErrorResponse is caught here;
                            // malformed JSON makes Moshi throw JsonEncodingException, an
                            // IOException, which the outer catch turns into its message.
                            e.printStackTrace()
                        }
                    }
                    // Posts null when parsing failed or the body was missing.
                    _error.value = errorResponse?.error
                }
            } catch (ex: Exception) {
                // Exception.message can be null, in which case error receives null rather than
                // text.
                _error.value = ex.message
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * All three arguments are nullable and go unchecked into the TestSession, so a null duration
     * is sent as a null length.
     */
    fun createTestSession(testCycleId: Int?, duration: Int?, annotation: String?) {
        viewModelScope.launch {
            try {
                // Named arguments set only these three fields; every other TestSession field keeps
                // its default.
                val testSession = TestSession(
                    testCycleId = testCycleId,
                    length = duration,
                    annotations = annotation,
                )
                val testSessionRequest = TestSessionRequest(testSession = testSession)
                val response = repository.createTestSession(testSessionRequest)
                if (response.isSuccessful) {
                    _createTestSessionResponse.value = response.body()?.testSession
                } else {
                    val moshi = Moshi.Builder().build()
                    val jsonAdapter = moshi.adapter(ErrorResponse::class.java)
                    var errorResponse: ErrorResponse? = null
                    response.errorBody()?.string()?.let {
                        try {
                            errorResponse = jsonAdapter.fromJson(it)
                        } catch (e: JsonDataException) {
                            e.printStackTrace()
                        }
                    }
                    _error.value = errorResponse?.error
                }
            } catch (ex: Exception) {
                _error.value = ex.message
            }
        }
    }

    /**
     * The duration becomes the session's length and the reason fills extentionReason; these are
     * the only fields set on the TestSession.
     */
    fun extendTestSession(duration: Int, extentionReason: String) {
        viewModelScope.launch {
            try {
                val testSession = TestSession(length = duration, extentionReason = extentionReason)
                val testSessionRequest = TestSessionRequest(testSession = testSession)
                val response = repository.extendTestSession(testSessionRequest)
                if (response.isSuccessful) {
                    // Posts to its own stream, so observers of createTestSessionResponse are not
                    // triggered by an extension.
                    _extendTestSessionResponse.value = response.body()?.testSession
                } else {
                    val moshi = Moshi.Builder().build()
                    val jsonAdapter = moshi.adapter(ErrorResponse::class.java)
                    var errorResponse: ErrorResponse? = null
                    response.errorBody()?.string()?.let {
                        try {
                            errorResponse = jsonAdapter.fromJson(it)
                        } catch (e: JsonDataException) {
                            e.printStackTrace()
                        }
                    }
                    _error.value = errorResponse?.error
                }
            } catch (ex: Exception) {
                _error.value = ex.message
            }
        }
    }

    /**
     * Sends a TestSession carrying only the annotation text.
     */
    fun endTestSession(annotation: String) {
        viewModelScope.launch {
            try {
                val testSession = TestSession(annotations = annotation)
                val testSessionRequest = TestSessionRequest(testSession = testSession)
                val response = repository.endTestSession(testSessionRequest)
                if (response.isSuccessful) {
                    _endTestSessionResponse.value = response.body()?.testSession
                } else {
                    val moshi = Moshi.Builder().build()
                    val jsonAdapter = moshi.adapter(ErrorResponse::class.java)
                    var errorResponse: ErrorResponse? = null
                    response.errorBody()?.string()?.let {
                        try {
                            errorResponse = jsonAdapter.fromJson(it)
                        } catch (e: JsonDataException) {
                            e.printStackTrace()
                        }
                    }
                    _error.value = errorResponse?.error
                }
            } catch (ex: Exception) {
                _error.value = ex.message
            }
        }
    }

    /**
     * A success posts the body's testSession, which may be null; any non-success goes to
     * inactiveTestSession instead of error, and its body is not read.
     */
    fun getActiveTestSession() {
        viewModelScope.launch {
            try {
                val response = repository.getActiveTestSession()
                if (response.isSuccessful) {
                    _activeTestSession.value = response.body()?.testSession
                } else {
                    // An unsuccessful response means there is no active session
                    _inactiveTestSession.value = true
                }
            } catch (ex: Exception) {
                // Only exceptions reach error here, for example a failed network call.
                _error.value = ex.message
            }
        }
    }

    /**
     * The successful body is posted as the whole List of Option, with no wrapper field to unwrap
     * as the other methods have.
     */
    fun getTestSessionLengths() {
        viewModelScope.launch {
            try {
                val response = repository.getTestSessionLengths()
                if (response.isSuccessful) {
                    _testSessionLengths.value = response.body()
                } else {
                    val moshi = Moshi.Builder().build()
                    // The explicit type argument gives the same adapter as the other methods'
                    // calls.
                    val jsonAdapter = moshi.adapter<ErrorResponse>(ErrorResponse::class.java)
                    var errorResponse: ErrorResponse? = null
                    response.errorBody()?.string()?.let {
                        try {
                            errorResponse = jsonAdapter.fromJson(it)
                        } catch (e: JsonDataException) {
                            e.printStackTrace()
                        }
                    }
                    _error.value = errorResponse?.error
                }
            } catch (ex: Exception) {
                _error.value = ex.message
            }
        }
    }
}
