/*
 * Loads pages of invitations that need a reproduction, and declines invitations, posting each
 * outcome as LiveData for the activity. page is the next page to request: it starts at 1, rises by
 * one after each successful page, and goes back to 1 on a refresh. Expired invitations are
 * filtered out after paging, so a page can hold fewer than 20 entries, or none, while page still
 * advances.
 */
package io.test.android.reproductions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import io.test.android.api.response.ErrorResponse
import io.test.android.data.model.BugReproductionInvitation
import io.test.android.data.repository.BugReproductionsRepository
import io.test.android.util.DateTimeHelper
import kotlinx.coroutines.launch

class BugReproductionsViewModel(
    private val bugReproductionsRepository: BugReproductionsRepository
) : ViewModel() {

    private val _invitationsResponse = MutableLiveData<List<BugReproductionInvitation>>()
    val invitationsResponse: LiveData<List<BugReproductionInvitation>> = _invitationsResponse

    private val _declinedInvitationId = MutableLiveData<Int>()
    val declinedInvitationId: LiveData<Int> = _declinedInvitationId

    private val _declineFailedInvitationId = MutableLiveData<Int>()
    val declineFailedInvitationId: LiveData<Int> = _declineFailedInvitationId

    private val _error = MutableLiveData<String>()
    val error: LiveData<String> = _error

    private var page = 1

    fun invitationsNeedingReproduction(isRefresh: Boolean) {
        if (isRefresh) page = 1
        invitationsNeedingReproduction()
    }

    /**
     * A failed response is read as an ErrorResponse. A JsonDataException is only printed and
     * leaves error null. Any other exception, including one thrown while parsing, reaches the
     * outer catch, which posts its message. Both paths can post null.
     */
    private fun invitationsNeedingReproduction() = viewModelScope.launch {
        try {
            val response = bugReproductionsRepository.invitationsNeedingReproduction(page, 20)
            if (response.isSuccessful) {
                val invitations = response.body()?.reproductions ?: listOf()
                _invitationsResponse.value = withoutExpired(invitations)
                page += 1
            } else {
                val moshi = Moshi.Builder().build()
                val responseAdapter = moshi.adapter(ErrorResponse::class.java)
                var errorResponse: ErrorResponse? = null
                response.errorBody()?.string()?.let {
                    try {
                        errorResponse = responseAdapter.fromJson(it)
                    } catch (e: JsonDataException) {
                        e.printStackTrace()
                    }
                }
                _error.value = errorResponse?.error
            }
        } catch (e: Exception) {
            _error.value = e.message
        }
    }

    /**
     * Only a true result posts the id as declined. A false result and a thrown exception both post
     * it to declineFailedInvitationId.
     */
    fun declineReproduction(id: Int) = viewModelScope.launch {
        try {
            if (bugReproductionsRepository.declineReproduction(id)) {
                _declinedInvitationId.value = id
            } else {
                _declineFailedInvitationId.value = id
            }
        } catch (e: Exception) {
            _declineFailedInvitationId.value = id
        }
    }

    // Same rule as BugReproductionInvitationLegacy.withoutExpired
    private fun withoutExpired(invitations: List<BugReproductionInvitation>): List<BugReproductionInvitation> {
        // For example, 1500 left drops the invitation, and 2500 left keeps it.
        return invitations.filter {
            it.expireAt == null || DateTimeHelper.timeLeftMillis(it.expireAt!!) > 2000
        }
    }
}
