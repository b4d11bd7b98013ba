/*
 * Holds login state for LoginActivity. At creation it reads whether the repository already has a
 * session. login sends the credentials through the repository in viewModelScope and raises the
 * loading flag around the request. It then publishes either the response body or an error message.
 * A non-successful response has its error body parsed as ErrorResponse JSON, and a thrown
 * exception publishes its message.
 */
package io.test.android.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import io.test.android.api.request.LoginRequest
import io.test.android.api.response.ErrorResponse
import io.test.android.api.response.LoginResponse
import io.test.android.data.repository.LoginRepository
import kotlinx.coroutines.launch

class LoginViewModel(
    private val repository: LoginRepository
) : ViewModel() {

    private val _loginResponse = MutableLiveData<LoginResponse>()
    val loginResponse: LiveData<LoginResponse>
        get() = _loginResponse

    private val _error = MutableLiveData<String>()
    val error: LiveData<String>
        get() = _error

    private val _loading = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean>
        get() = _loading

    private val _isLoggedIn = MutableLiveData<Boolean>()
    val isLoggedIn: LiveData<Boolean>
        get() = _isLoggedIn

    init {
        // Set synchronously in init, so the value already exists when the activity first observes
        // it. It is never updated later, because a fresh login is reported through loginResponse
        // instead.
        _isLoggedIn.value = repository.isLoggedIn()
    }

    fun login(request: LoginRequest) {
        viewModelScope.launch {
            // Set before the request starts, so the UI swaps the button for the progress bar at
            // once.
            _loading.value = true
            try {
                val response = repository.login(request)

                if (response.isSuccessful) {
                    // The body can be null. Observers still receive that null emission.
                    _loginResponse.value = response.body()
                } else {
                    // check for error string in response
                    val moshi = Moshi.Builder().build()
                    val jsonAdapter = moshi.adapter(ErrorResponse::class.java)
                    var errorRes: ErrorResponse? = null

                    val responseString = response.errorBody()?.string()
                    if (responseString != null) {
                        try {
                            // Only JsonDataException is handled here. Other parse errors reach the
                            // outer catch and post their message.
                            errorRes = jsonAdapter.fromJson(responseString)
                        } catch (e: JsonDataException) {
                            e.printStackTrace()
                        }
                    }
                    // errorRes stays null when there is no body or it could not be mapped, which
                    // the activity shows as a network issue.
                    _error.value = errorRes?.error
                }

            } catch (e: Exception) {
                _error.value = e.message
            }
            // Reached after success or failure, because the try block's exceptions are all caught
            // above, so loading is always cleared.
            _loading.value = false
        }
    }
}
