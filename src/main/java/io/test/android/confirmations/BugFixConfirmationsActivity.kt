/*
 * Shows a paged list of bug fix confirmations from a view model, with shimmer placeholders while
 * loading, swipe-to-refresh and endless scrolling. onCreate wires the views and observes the view
 * model's confirmations and error streams, then asks for the first page. Each response is added to
 * the adapter and hides the shimmer. The adapter's isLoading flag is shared state: fetchData sets
 * it and both observers clear it, so refresh and scroll requests are ignored while one is running.
 * Opening a row starts the details screen for a result, and that result can reload the list.
 */
package io.test.android.confirmations

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.analytics.FirebaseAnalytics
import io.test.android.R
import io.test.android.UserPreferences
import io.test.android.data.Constants
import io.test.android.data.model.BugFixConfirmation
import io.test.android.ui.BugFixConfirmationDetailsActivity
import io.test.android.ui.helper.Navigation
import kotlinx.android.synthetic.main.activity_bug_fix_confirmations.*
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

class BugFixConfirmationsActivity : AppCompatActivity() {

    /**
     * Created on first use, which is the observeData call in onCreate, so the view model exists
     * before any fetch.
     */
    private val viewModel: BugFixConfirmationsViewModel by lazy {
        getViewModel<BugFixConfirmationsViewModel>()
    }
    /**
     * Built in initializeRecyclerView, which onCreate runs before observeData and fetchData; both
     * of those and the scroll listener read it, so changing that order makes them throw.
     */
    private lateinit var adapter: BugFixConfirmationAdapter
    private val firebaseAnalytics by lazy { getKoin().get<FirebaseAnalytics>() }
    private val userPreferences by lazy { getKoin().get<UserPreferences>() }

    companion object {
        /**
         * Request code checked in onActivityResult to recognise returns from the details screen.
         */
        const val REQUEST_DETAILS = 100
        /**
         * Extra key for the boolean in the details screen's result; a missing value counts as
         * false, so the list is not reloaded.
         */
        const val SHOULD_REFRESH = "shouldRefresh"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bug_fix_confirmations)
        // The loading overlay starts hidden; only a row tap shows it.
        findViewById<RelativeLayout>(R.id.view_loading).visibility = View.GONE
        startShimmer()
        initializeNavigationBar()
        initializeRecyclerView()
        observeData()
        // false asks for the next page rather than a reload.
        fetchData(false)
        swipeContainer.setOnRefreshListener { refresh() }
    }

    override fun onStart() {
        super.onStart()
        val eventParameters = Bundle()
        eventParameters.putString(Constants.EVENT_PARAM_TESTER_ID, userPreferences.userID.toString())
        firebaseAnalytics.logEvent(Constants.EVENT_CONFIRMATIONS_LIST_ACCESSED, eventParameters)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_DETAILS && resultCode == Activity.RESULT_OK) {
            val shouldRefresh = data!!.getBooleanExtra(SHOULD_REFRESH, false)
            if (shouldRefresh) {
                refresh()
            }
        }
    }

    private fun observeData() {
        viewModel.confirmationsResponse.observe(this, Observer {
            // Rows are added rather than replaced, so pages build up until refresh clears the
            // adapter.
            adapter.addBugFixConfirmations(it)
            adapter.isLoading = false
            stopShimmer()
            swipeContainer.isRefreshing = false
            swipeContainer.visibility = View.VISIBLE

            // Emptiness is checked on the whole built-up list, so an empty later page still leaves
            // earlier rows on screen.
            if (adapter.bugFixConfirmations.isEmpty()) {
                recyclerView.visibility = View.GONE
                displayEmptyList()
            } else {
                recyclerView.visibility = View.VISIBLE
                general_issue_container.visibility = View.GONE
            }
        })

        // On error the list is hidden even if rows were already loaded, and the received string is
        // shown as the message.
        viewModel.error.observe(this, Observer {
            adapter.isLoading = false
            swipeContainer.isRefreshing = false
            swipeContainer.visibility = View.VISIBLE
            stopShimmer()
            recyclerView.visibility = View.GONE
            displayServerIssue(it)
        })
    }

    private fun fetchData(isRefresh: Boolean) {
        adapter.isLoading = true
        viewModel.availableBugFixConfirmations(isRefresh)
    }

    private fun refresh() {
        // Stops the swipe spinner and hides the list; the shimmer stands in as the loading
        // indicator.
        swipeContainer.isRefreshing = false
        swipeContainer.visibility = View.GONE
        startShimmer()
        // If a fetch is already running, nothing is cleared or requested; the shimmer stays until
        // that fetch's observer stops it.
        if (!adapter.isLoading) {
            adapter.clearBugFixConfirmations()
            fetchData(true)
        }
    }

    private fun initializeNavigationBar() {
        setSupportActionBar(navigation_bar)
        val navigationBarTitle = getString(R.string.navigation_bar_title_bug_fix_confirmations)
        supportActionBar?.title = navigationBarTitle
        Navigation.buildDrawer(this, navigation_bar, 2)
    }

    private fun initializeRecyclerView() {
        // Row tap: shows the loading overlay over a hidden list, then posts a task that swaps them
        // back after 3000 ms, then opens the details screen with the confirmation id.
        val listener = { bugFixConfirmation: BugFixConfirmation ->
            findViewById<RelativeLayout>(R.id.view_loading).visibility = View.VISIBLE
            findViewById<SwipeRefreshLayout>(R.id.swipeContainer).visibility = View.GONE
            Handler().postDelayed({
                findViewById<SwipeRefreshLayout>(R.id.swipeContainer).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.view_loading).visibility = View.GONE
            }, 3000)

            val intent = Intent(this, BugFixConfirmationDetailsActivity::class.java)
            intent.putExtra("bugFixConfirmationId", bugFixConfirmation.id)
            startActivityForResult(intent, REQUEST_DETAILS)
        }

        adapter = BugFixConfirmationAdapter(ArrayList<BugFixConfirmation>(), this, listener)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(getApplicationContext())
        recyclerView.addOnScrollListener(onScrollListener())
    }

    private fun onScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // With buffer 1 and 20 items, a fetch starts once position 19, the last item, is
                // fully visible.
                val buffer = 1
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val isLoading = adapter.isLoading
                // The isLoading check stops repeated scroll events from starting overlapping page
                // requests.
                if (!isLoading && layoutManager.findLastCompletelyVisibleItemPosition() >= layoutManager.itemCount - buffer) {
                    fetchData(false)
                }
            }
        }
    }

    private fun startShimmer() {
        shimmer_view_container.visibility = View.VISIBLE
        shimmer_view_container.startShimmer()
    }

    private fun stopShimmer() {
        shimmer_view_container.stopShimmer()
        shimmer_view_container.visibility = View.GONE
    }

    private fun displayEmptyList() {
        general_issue_container.visibility = View.VISIBLE
        general_issue_icon.setImageDrawable(getDrawable(R.drawable.ic_empty))
        empty_list_alert.text = getString(R.string.confirmation_empty_list)
    }

    /**
     * Reuses the empty-list container, with the cloud error icon and the message passed in.
     */
    private fun displayServerIssue(errorMessage: String) {
        general_issue_container.visibility = View.VISIBLE
        general_issue_icon.setImageDrawable(getDrawable(R.drawable.ic_cloud_error))
        empty_list_alert.text = errorMessage
    }
}
