/*
 * Loads referral statistics from the repository on viewModelScope and publishes them through two
 * LiveData: the response body on success, or an error message otherwise. For an unsuccessful HTTP
 * response, the error body is parsed with Moshi into an ErrorResponse and its error field is
 * published.
 */
package io.test.android.profile

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import io.test.android.api.response.ErrorResponse
import io.test.android.api.response.ReferralsResponse
import io.test.android.data.repository.ReferralsRepository
import kotlinx.coroutines.launch

class ReferralViewModel(private val repository: ReferralsRepository) : ViewModel() {
    private val _response = MutableLiveData<ReferralsResponse>()
    var response = _response
    private val _error = MutableLiveData<String>()
    val error = _error

    fun getReferrals() {
        viewModelScope.launch {
            try {
                val response = repository.referrals()
                when {
                    response.isSuccessful -> _response.value = response.body()
                    else -> {
                        val errorResponse: ErrorResponse? = try {
                            val moshi = Moshi.Builder().build()
                            val adapter = moshi.adapter(ErrorResponse::class.java)
                            response.errorBody()?.string()?.let { adapter.fromJson(it) }
                        } catch (e: JsonDataException) {
                            e.printStackTrace()
                            null
                        }
                        // A missing or unparseable error body publishes null, which the activity
                        // turns into its generic message.
                        this@ReferralViewModel._error.value = errorResponse?.error
                    }
                }
            } catch (e: Exception) {
                // viewModelScope runs on the main dispatcher, so setting value directly from this
                // coroutine is allowed.
                this@ReferralViewModel._error.value = e.message
            }
        }
    }
}
