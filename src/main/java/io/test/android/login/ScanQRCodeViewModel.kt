/*
 * Turns a scanned token into a login result, exposed as three LiveData streams. onQrTokenReady
 * posts an empty error for a missing token, posts isLoggedIn when the repository already reports a
 * session, and otherwise launches qrAuth in the view model scope.
 */
package io.test.android.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import io.test.android.api.response.ErrorResponse
import io.test.android.api.response.LoginResponse
import io.test.android.data.repository.ScanQRCodeRepository
import kotlinx.coroutines.launch

class ScanQRCodeViewModel(private val repository: ScanQRCodeRepository) : ViewModel() {

    private val _loginResponse = MutableLiveData<LoginResponse>()
    val loginResponse: LiveData<LoginResponse> = _loginResponse

    private val _error = MutableLiveData<String>()
    val error: LiveData<String> = _error

    private val _isLoggedIn = MutableLiveData<Boolean>()
    val isLoggedIn: LiveData<Boolean> = _isLoggedIn

    fun onQrTokenReady(qrToken: String?) {
        when {
            qrToken.isNullOrEmpty() -> _error.value = ""
            repository.isLoggedIn() -> _isLoggedIn.value = true
            else -> qrAuth(qrToken)
        }
    }

    private fun qrAuth(code: String) {
        viewModelScope.launch {
            try {
                val response = repository.qrAuth(code)
                // A non-success response is parsed as an ErrorResponse. A missing body or a
                // JsonDataException yields null, so the posted error is null and the activity
                // shows its fallback text.
                if (response.isSuccessful) {
                    _loginResponse.value = response.body()
                } else {
                    val jsonAdapter = Moshi.Builder().build().adapter(ErrorResponse::class.java)
                    val errorResponse = try {
                        response.errorBody()?.string()?.let { jsonAdapter.fromJson(it) }
                    } catch (exception: JsonDataException) {
                        exception.printStackTrace()
                        null
                    }
                    _error.value = errorResponse?.error
                }
            } catch (ex: Exception) {
                // Any other failure, including one thrown while reading the error body, posts the
                // exception message, which may be null.
                _error.value = ex.message
            }
        }
    }
}
