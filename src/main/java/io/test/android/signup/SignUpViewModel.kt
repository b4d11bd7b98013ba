/*
 * Runs the sign-up call in the view model's coroutine scope and reports the result through two
 * LiveData: true on response for a successful HTTP reply, or a message on error otherwise. For an
 * unsuccessful reply, it tries to read the error body as an ErrorResponse. If the call itself
 * throws, the exception's message is published instead.
 */
package io.test.android.signup

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import io.test.android.api.request.SignUpRequest
import io.test.android.api.response.ErrorResponse
import io.test.android.data.repository.SignUpRepository
import kotlinx.coroutines.launch

class SignUpViewModel(private val repository: SignUpRepository) : ViewModel() {

    private val _response = MutableLiveData<Boolean>()
    var response = _response

    private val _error = MutableLiveData<String>()
    val error = _error

    fun signUp(request: SignUpRequest) {
        viewModelScope.launch {
            try {
                val response = repository.signUp(request)
                if (response.isSuccessful) {
                    _response.value = true
                } else {
                    // Parse the error body into an ErrorResponse, if possible
                    val moshi = Moshi.Builder().build()
                    val adapter = moshi.adapter(ErrorResponse::class.java)

                    var errorResponse: ErrorResponse? = null
                    // errorBody can be null, which leaves errorResponse null. string() consumes
                    // the body, so it is read only once.
                    response.errorBody()?.string()?.let {
                        try {
                            // Only JsonDataException is caught here; any other exception from
                            // parsing reaches the outer catch.
                            errorResponse = adapter.fromJson(it)
                        } catch (exception: JsonDataException) {
                            exception.printStackTrace()
                        }
                    }

                    // Can post null, which the activity turns into its generic message.
                    _error.value = errorResponse?.error
                }
            } catch (exception: Exception) {
                // The exception's message can also be null.
                _error.value = exception.message
            }
        }
    }
}
