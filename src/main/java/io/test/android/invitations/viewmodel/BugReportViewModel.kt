/*
 * Fetches one bug report by id in viewModelScope and publishes it through bugReport, or posts the
 * response message or exception message to error.
 */
package io.test.android.invitations.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.test.android.data.model.BugReport
import io.test.android.data.repository.BugReportRepository
import kotlinx.coroutines.launch

class BugReportViewModel(private val repository: BugReportRepository): ViewModel() {

    private val _bugReport = MutableLiveData<BugReport>()
    var bugReport: LiveData<BugReport> = _bugReport
    val error = MutableLiveData<String>()

    fun getBugReport(bugId: Int) {
        viewModelScope.launch {
            try {
                val response = repository.getBugReport(bugId)
                if (response.isSuccessful) {
                    // A successful response with no body sets bugReport to null.
                    _bugReport.value = response.body()?.bugReport
                }
                else {
                    error.value = response.message()
                }
            }

            catch(e: Exception) {
                // Catching here keeps a network failure from crashing the coroutine; the message
                // may be null.
                error.value = e.message
            }
        }
    }
}
