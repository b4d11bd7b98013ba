/*
 * Lists bug reproduction invitations. The screen asks BugReproductionsViewModel for pages, appends
 * them to BugReproductionsAdapter, and switches between the list, a loading view and one issue
 * panel, shared by the empty and the error state. adapter.isLoading is the guard against
 * overlapping requests: fetchData sets it, and the page and error observers clear it. Scrolling
 * asks for the next page. A swipe, or a details result asking for it, clears the list and starts
 * again from page 1. A decline removes its row once the view model confirms it.
 */
package io.test.android.reproductions

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.analytics.FirebaseAnalytics
import io.test.android.R
import io.test.android.UserPreferences
import io.test.android.data.Constants
import io.test.android.data.model.BugReproductionInvitation
import io.test.android.ui.BugDetailsActivity
import io.test.android.ui.helper.Navigation
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class ReproductionsActivity : AppCompatActivity() {

    private val viewModel: BugReproductionsViewModel by viewModel()
    private val firebaseAnalytics: FirebaseAnalytics by inject()
    private val userPreferences: UserPreferences by inject()

    private lateinit var adapter: BugReproductionsAdapter

    companion object {
        /**
         * REQUEST_DETAILS marks the details screen's result, and SHOULD_REFRESH is the boolean
         * extra that must be true to reload.
         */
        const val REQUEST_DETAILS = 100
        const val SHOULD_REFRESH = "shouldRefresh"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reproductions)
        // The loading view stays until the first page or an error arrives.
        findViewById<RelativeLayout>(R.id.view_loading).visibility = View.VISIBLE
        initializeNavigationBar()
        initializeRecyclerView()
        observeData()
        fetchData(false)
        findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setOnRefreshListener { refresh() }
    }

    override fun onStart() {
        super.onStart()
        val eventParameters = Bundle()
        eventParameters.putString(Constants.EVENT_PARAM_TESTER_ID, userPreferences.userID.toString())
        // This is logged on every start, returning from details included, with the tester id as a
        // string.
        firebaseAnalytics.logEvent(Constants.EVENT_REPRODUCTIONS_LIST_ACCESSED, eventParameters)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_DETAILS && resultCode == Activity.RESULT_OK) {
            val shouldRefresh = data?.getBooleanExtra(SHOULD_REFRESH, false) ?: false
            if (shouldRefresh) {
                refresh()
            }
        }
    }

    private fun observeData() {
        // Every page is appended, even an empty one. Then the loading views are hidden, and the
        // list or the empty panel is shown, depending on what the adapter now holds.
        viewModel.invitationsResponse.observe(this, Observer {
            adapter.addInvitations(it)
            adapter.isLoading = false
            findViewById<RelativeLayout>(R.id.view_loading).visibility = View.GONE
            findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false
            findViewById<SwipeRefreshLayout>(R.id.swipeContainer).visibility = View.VISIBLE
            displayListOrEmpty()
        })

        // The row goes only after the decline succeeded; removing the last row shows the empty
        // panel.
        viewModel.declinedInvitationId.observe(this, Observer {
            adapter.removeInvitation(it)
            displayListOrEmpty()
        })

        viewModel.declineFailedInvitationId.observe(this, Observer {
            Toast.makeText(this, getString(R.string.general_request_issue), Toast.LENGTH_LONG).show()
        })

        // The list is hidden, and the panel shows the message. A null message shows no text.
        viewModel.error.observe(this, Observer {
            adapter.isLoading = false
            findViewById<RelativeLayout>(R.id.view_loading).visibility = View.GONE
            findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false
            findViewById<SwipeRefreshLayout>(R.id.swipeContainer).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            displayServerIssue(it)
        })
    }

    /**
     * The flag is set before the request, so the scroll listener cannot start a second request
     * meanwhile.
     */
    private fun fetchData(isRefresh: Boolean) {
        adapter.isLoading = true
        viewModel.invitationsNeedingReproduction(isRefresh)
    }

    /**
     * The list is hidden and the loading view shown at once. If a request is already pending, the
     * list is not cleared; that request's observer restores the views and appends to the old rows.
     */
    private fun refresh() {
        findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false
        findViewById<SwipeRefreshLayout>(R.id.swipeContainer).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.view_loading).visibility = View.VISIBLE
        if (!adapter.isLoading) {
            adapter.clearInvitations()
            fetchData(true)
        }
    }

    private fun initializeNavigationBar() {
        val toolbar: Toolbar = findViewById(R.id.navigation_bar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.navigation_bar_title_reproductions)
        Navigation.buildDrawer(this, toolbar, 1)
    }

    private fun initializeRecyclerView() {
        // The id travels as the "invitationId" extra, and the request code lets onActivityResult
        // refresh the list afterwards.
        val clickListener = { invitation: BugReproductionInvitation ->
            val intent = Intent(this, BugDetailsActivity::class.java)
            intent.putExtra("invitationId", invitation.id)
            startActivityForResult(intent, REQUEST_DETAILS)
        }
        // An invitation without an id is not declined. The trailing Unit gives the lambda the type
        // (BugReproductionInvitation) -> Unit that the adapter needs, since the let would
        // otherwise return the launched Job.
        val declineListener = { invitation: BugReproductionInvitation ->
            invitation.id?.let { viewModel.declineReproduction(it) }
            Unit
        }

        adapter = BugReproductionsAdapter(ArrayList(), this, clickListener, declineListener)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(applicationContext)
        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(onScrollListener())
    }

    private fun onScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // Asks for the next page only when scrolling down, with no request pending and the
                // last item fully visible; for example, with 20 rows, row 19 must be fully shown.
                if (dy > 0 && !adapter.isLoading && layoutManager.findLastCompletelyVisibleItemPosition() >= layoutManager.itemCount - 1) {
                    fetchData(false)
                }
            }
        }
    }

    /**
     * Reads the adapter's own list, so appends and removals made just before are counted.
     */
    private fun displayListOrEmpty() {
        if (adapter.invitations.isEmpty()) {
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            displayEmptyList()
        } else {
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.general_issue_container).visibility = View.GONE
        }
    }

    private fun displayEmptyList() {
        findViewById<ConstraintLayout>(R.id.general_issue_container).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.general_issue_icon).setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.ic_empty)
        )
        findViewById<TextView>(R.id.empty_list_alert).text = getString(R.string.reproductions_empty_list)
    }

    /**
     * Shares the panel with the empty state and differs only in icon and text.
     */
    private fun displayServerIssue(errorMessage: String?) {
        findViewById<ConstraintLayout>(R.id.general_issue_container).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.general_issue_icon).setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.ic_cloud_error)
        )
        findViewById<TextView>(R.id.empty_list_alert).text = errorMessage
    }
}
