/*
 * Loads bug fix confirmations from the repository 20 per page inside viewModelScope and posts each
 * loaded page to confirmationsResponse, or a message to error when the request fails. The page
 * counter is shared between calls, so each call after a success asks for the next page. A refresh
 * first resets it to page 1. For a non-successful response, the error body is parsed as an
 * ErrorResponse JSON with Moshi, and the HTTP message is used when that gives nothing.
 */
package io.test.android.confirmations

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.squareup.moshi.Moshi
import io.test.android.api.response.ErrorResponse
import io.test.android.data.model.BugFixConfirmation
import io.test.android.data.repository.BugFixConfirmationsRepository
import kotlinx.coroutines.launch

class BugFixConfirmationsViewModel(
    private val repository: BugFixConfirmationsRepository
) : ViewModel() {

    private val _confirmationsResponse = MutableLiveData<List<BugFixConfirmation>>()
    val confirmationsResponse: LiveData<List<BugFixConfirmation>> = _confirmationsResponse

    private val _error = MutableLiveData<String>()
    val error: LiveData<String> = _error

    /**
     * Next page to request; starts at 1 and changes only through the refresh reset or a successful
     * load.
     */
    private var page = 1

    fun availableBugFixConfirmations(isRefresh: Boolean) {
        // Without a refresh the counter is kept, so calls go 1, 2, 3 as each load succeeds.
        if (isRefresh) page = 1
        availableBugFixConfirmations()
    }

    private fun availableBugFixConfirmations() = viewModelScope.launch {
        try {
            val response = repository.availableBugFixConfirmations(page, 20)
            if (response.isSuccessful) {
                // Each page replaces the previous value rather than adding to it, and the value is
                // null when the body is null.
                _confirmationsResponse.value = response.body()?.confirmations
                // Advanced only on success, so a page that failed is requested again on the next
                // call.
                page += 1
            } else {
                val moshi = Moshi.Builder().build()
                val responseAdapter = moshi.adapter(ErrorResponse::class.java)
                var errorResponse: ErrorResponse? = null
                response.errorBody()?.string()?.let {
                    try {
                        // A body that is not valid ErrorResponse JSON leaves errorResponse null.
                        errorResponse = responseAdapter.fromJson(it)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Falls back to the HTTP status message when no error text was parsed.
                _error.value = errorResponse?.error ?: response.message()
            }
        } catch (e: Exception) {
            // Covers exceptions thrown by the repository call itself, which leave the page counter
            // unchanged.
            _error.value = e.message
        }
    }
}
