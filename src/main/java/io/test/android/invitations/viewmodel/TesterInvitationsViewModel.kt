/*
 * Loads the tester's invitation list from the repository in a coroutine bound to the ViewModel's
 * lifetime. It publishes either the invitations or an error message through two LiveData streams.
 * For a non-successful HTTP response, the error body is parsed as JSON into ErrorResponse. A
 * thrown exception publishes its own message instead.
 */
package io.test.android.invitations.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import io.test.android.api.response.ErrorResponse
import io.test.android.data.model.TesterInvitation
import io.test.android.data.repository.TesterInvitationsRepository
import kotlinx.coroutines.launch

class TesterInvitationsViewModel(private val repository: TesterInvitationsRepository) :
    ViewModel() {
    private val _invitationsResponse = MutableLiveData<List<TesterInvitation>>()
    val invitationsResponse: LiveData<List<TesterInvitation>>
        get() = _invitationsResponse

    private val _error = MutableLiveData<String>()
    val error: LiveData<String>
        get() = _error

    fun testerInvitations() {
        viewModelScope.launch {
            try {
                val response = repository.testerInvitations()

                if (response.isSuccessful) {
                    // A successful response with no body posts null to observers, not an empty
                    // list.
                    _invitationsResponse.value = response.body()?.invitations
                } else {
                    // check for error string in response
                    val moshi = Moshi.Builder().build()
                    val jsonAdapter = moshi.adapter(ErrorResponse::class.java)
                    var errorRes: ErrorResponse? = null

                    val responseString = response.errorBody()?.string()
                    if (responseString != null) {
                        try {
                            // Only JsonDataException is caught here. Other parse failures, such as
                            // malformed JSON, fall through to the outer catch and post that
                            // exception's message.
                            errorRes = jsonAdapter.fromJson(responseString)
                        } catch (e: JsonDataException) {
                            e.printStackTrace()
                        }
                    }
                    // errorRes stays null when the body is absent or cannot be mapped, so
                    // observers then receive a null error.
                    _error.value = errorRes?.error
                }

            } catch (e: Exception) {
                // The exception's message can itself be null, so this may also post null.
                _error.value = e.message
            }
        }
    }
}
