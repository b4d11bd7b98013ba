/*
 * Loads a test cycle's bugs page by page from the repository and publishes the growing list, or an
 * error message, through LiveData. The public getTestCycleBugs reads the current Filter's
 * features, severities, submitter, order and query and passes them to a private overload that
 * calls the repository in viewModelScope. A page counter shared by both overloads advances after
 * each successful load and goes back to 1 on refresh. The first cycle id seen is stored so
 * filter() can reload from page 1. Filter options load separately into their own LiveData.
 */
package io.test.android.invitations.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.test.android.data.model.Bug
import io.test.android.data.model.FilterOptions
import io.test.android.data.repository.BugListRepository
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch

/**
 * Sent as the page size with every bug request.
 */
const val perPage = 25

class BugListViewModel(private val repository: BugListRepository): ViewModel(), Filterable {

    private val _bugs = MutableLiveData<List<Bug>>()
    var bugs: LiveData<List<Bug>> = _bugs
    val error = MutableLiveData<String>()
    val isFiltered = MutableLiveData<Boolean>()
    var isLoading = false
    private val _filterOptions = MutableLiveData<FilterOptions>()
    var filterOptions: LiveData<FilterOptions> = _filterOptions
    private var testCycleId: Int? = null
    /**
     * Number of the next page to request; it only advances on success, so a failed load asks for
     * the same page again.
     */
    private var page: AtomicInteger = AtomicInteger(1)
    /**
     * Replaced only by resetFilter; each Filter is given this view model as its Filterable.
     */
    var filter = Filter(this)
        private set

    fun getTestCycleBugs(testCycleId: Int, isRefresh: Boolean) {

        // Restarting at page 1 also makes the next successful response replace the list rather
        // than append to it.
        if (isRefresh) page.set(1)

        // Only the first id is kept, and filter() reloads that cycle even if later calls pass
        // another id.
        if (this.testCycleId == null) this.testCycleId = testCycleId

        getTestCycleBugs(
            testCycleId,
            filter.features.map { it.key },
            filter.severities.map { it.key },
            filter.submitter,
            filter.order,
            filter.query
        )
    }

    private fun getTestCycleBugs(
        testCycleId: Int,
        featureIds: List<String>,
        severities: List<String>,
        submitter: String,
        order: String,
        query:String?
    ) {
        viewModelScope.launch {

            try {
                val response = repository.getTestCycleBugs(
                    testCycleId,
                    page.get(),
                    perPage,
                    featureIds,
                    severities,
                    submitter,
                    order,
                    query
                )
                if (response.isSuccessful) {
                    // Every page loaded so far: a recreated list gets them all back, not just the last page
                    _bugs.value = if (page.get() == 1) response.body()?.bugs else _bugs.value.orEmpty() + response.body()?.bugs.orEmpty()
                    // After page 1 loads, the counter becomes 2, so the next call without refresh
                    // fetches and appends page 2.
                    page.incrementAndGet()
                } else {
                    // The error message for a non-successful HTTP response.
                    error.value = response.message()
                }
            } catch (e: Exception) {
                error.value = e.message
            }
        }
    }

    fun getFilterOptions(testCycleId: Int) {
        viewModelScope.launch {
            try {
                val response = repository.getFilterOptions(testCycleId)
                if (response.isSuccessful) {
                    _filterOptions.value = response.body()?.filterOptions
                }
            } catch (e: Exception) {
                // Failures to load filter options are ignored
            }
        }
    }

    /**
     * Only the search query survives; every other selection returns to a new Filter's defaults,
     * and nothing is reloaded here.
     */
    fun resetFilter() {
        val query = filter.query
        filter = Filter(this)
        filter.query = query
    }

    /**
     * True if any selected severity has this key; same linear scan as isFeatureChecked.
     */
    fun isSeverityChecked(value: String): Boolean {
        for (item in filter.severities) {
            if (item.key == value) return true
        }
        return false
    }

    fun isFeatureChecked(value: String): Boolean {
        for (item in filter.features) {
            if (item.key == value) return true
        }
        return false
    }

    /**
     * Reloads from page 1 with the stored filter rather than the argument; does nothing until a
     * cycle id has been stored.
     */
    override fun filter(filter: Filter) {
        this.isLoading = true
        isFiltered.value = true
        this.testCycleId?.let {
            getTestCycleBugs(it, true)
        }
    }

}
