/*
 * Loads one tester invitation and asks to unlock it through the repository, each in a coroutine on
 * viewModelScope. Results reach observers only through read-only LiveData views of the private
 * mutable fields. A successful details response also sets hasAccess through analyze. Any failure
 * puts a message in error, taken from the error field of the JSON error body or from the thrown
 * exception. The two calls run independently and share only the error field.
 */
package io.test.android.invitations.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import io.test.android.api.response.ErrorResponse
import io.test.android.api.response.InvitationAccess
import io.test.android.data.model.TesterInvitation
import io.test.android.data.repository.InvitationDetailsRepository
import kotlinx.coroutines.launch

class InvitationDetailsViewModel(private val repository: InvitationDetailsRepository) : ViewModel() {

    private val _invitationResponse = MutableLiveData<TesterInvitation>()
    val invitationResponse: LiveData<TesterInvitation> = _invitationResponse

    private val _invitationAccessResponse = MutableLiveData<InvitationAccess>()
    val invitationAccessResponse: LiveData<InvitationAccess> = _invitationAccessResponse

    private val _error = MutableLiveData<String>()
    val error: LiveData<String> = _error

    private val _hasAccess = MutableLiveData<Boolean>()
    val hasAccess: LiveData<Boolean> = _hasAccess

    fun invitationDetails(id: Int) {
        viewModelScope.launch {
            try {
                val response = repository.invitationDetails(id)
                if (response.isSuccessful) {
                    val invitation = response.body()?.invitation
                    // Assigning value directly is allowed here because viewModelScope runs on the
                    // main dispatcher.
                    _invitationResponse.value = invitation
                    // analyze runs only when the body holds an invitation; otherwise
                    // invitationResponse receives null and hasAccess keeps its previous value.
                    invitation?.run(::analyze)
                } else {
                    // The error body is parsed with a freshly built Moshi adapter. A missing body,
                    // a JsonDataException or a missing error field all leave null in error.
                    _error.value = Moshi.Builder()
                        .build()
                        .adapter(ErrorResponse::class.java)
                        .run {
                            response.errorBody()?.string()
                                ?.let {
                                    try {
                                        fromJson(it)
                                    } catch (ex: JsonDataException) {
                                        ex.printStackTrace()
                                        null
                                    }
                                }
                        }?.error
                }
            } catch (e: Exception) {
                // Network and other failures land here; the message may be null, so observers of
                // error can receive null.
                _error.value = e.message
            }
        }
    }

    fun unlockInvitation(id: Int) {
        viewModelScope.launch {
            try {
                val response = repository.unlockInvitation(id)
                if (response.isSuccessful) {
                    // A success response without a body publishes null.
                    _invitationAccessResponse.value = response.body()?.invitationAccess
                } else {
                    // Uses the same error-body parsing as invitationDetails.
                    _error.value = Moshi.Builder()
                        .build()
                        .adapter(ErrorResponse::class.java)
                        .run {
                            response.errorBody()?.string()
                                ?.let {
                                    try {
                                        fromJson(it)
                                    } catch (ex: JsonDataException) {
                                        ex.printStackTrace()
                                        null
                                    }
                                }
                        }?.error
                }
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    private fun analyze(invitation: TesterInvitation) {
        // For example, access null with allowOrders true gives true, and access null with no
        // testCycle gives false.
        _hasAccess.value =
            invitation.access != null || invitation.testCycle?.customerTestEnvironment?.allowOrders == true
    }

}
