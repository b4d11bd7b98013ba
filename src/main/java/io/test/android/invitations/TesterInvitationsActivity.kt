/*
 * Shows the current user's tester invitations in a list, with a shimmer placeholder while loading,
 * pull-to-refresh, and a shared panel for the empty and error states. onCreate builds the views
 * and attaches LiveData observers, then starts the first fetch; after that, all list and state
 * changes come from those observers. The adapter's isLoading flag is shared by fetchData, refresh
 * and the observers so a refresh does not start a second invitations request while one is pending.
 * A second view model reports the active test session, and the matching invitation is marked in
 * the adapter. Tapping a row opens the invitation details.
 */
package io.test.android.invitations

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.shimmer.ShimmerFrameLayout
import io.test.android.R
import io.test.android.data.Constants
import io.test.android.data.model.TesterInvitation
import io.test.android.invitations.adapter.TesterInvitationsAdapter
import io.test.android.invitations.viewmodel.TestSessionsViewModel
import io.test.android.invitations.viewmodel.TesterInvitationsViewModel
import io.test.android.ui.helper.Navigation
import org.koin.androidx.viewmodel.ext.android.viewModel

class TesterInvitationsActivity : AppCompatActivity() {
    private val viewModel: TesterInvitationsViewModel by viewModel<TesterInvitationsViewModel>()
    private val testSessionsViewModel: TestSessionsViewModel by viewModel<TestSessionsViewModel>()

    private lateinit var adapter: TesterInvitationsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tester_invitations)
        // The shimmer is the loading indicator here, so the generic loading overlay stays hidden.
        findViewById<RelativeLayout>(R.id.view_loading).visibility = View.GONE
        startShimmer()
        initializeNavigationBar()
        // This must run before observeData and onStart, because both use the lateinit adapter that
        // is created here.
        initializeRecyclerView()
        observeData()
        fetchData()
        findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setOnRefreshListener { refresh() }
    }

    override fun onStart() {
        super.onStart()
        // Clears the marker before asking again, so a session that ended while the screen was
        // hidden is not still shown as active.
        adapter.updateActiveStatus(null)
        testSessionsViewModel.getActiveTestSession()
    }

    private fun observeData() {
        viewModel.invitationsResponse.observe(this) { testerInvitations ->
            adapter.clearInvitations()
            adapter.addTesterInvitations(testerInvitations)
            adapter.isLoading = false
            stopShimmer()
            findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false
            findViewById<SwipeRefreshLayout>(R.id.swipeContainer).visibility = View.VISIBLE
            // Emptiness is checked on the adapter's list after the response has been added.
            if (adapter.invitations.isEmpty()) {
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                displayEmptyList()
            } else {
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.general_issue_container).visibility = View.GONE
            }
        }
        // On failure the list is hidden and the message appears in the same panel that the empty
        // state uses.
        viewModel.error.observe(this) { errorMessage ->
            adapter.isLoading = false
            findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false
            findViewById<SwipeRefreshLayout>(R.id.swipeContainer).visibility = View.VISIBLE
            stopShimmer()
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            displayServerIssue(errorMessage)
        }
        // A null response leaves the marker unchanged; it is only cleared when inactiveTestSession
        // reports true.
        testSessionsViewModel.activeTestSession.observe(this) { response ->
            if (response != null) {
                adapter.updateActiveStatus(response.testerInvitationId)
            }
        }
        testSessionsViewModel.inactiveTestSession.observe(this) { hasNoActiveTestSessions: Boolean? ->
            if (hasNoActiveTestSessions == true) {
                adapter.updateActiveStatus(null)
            }
        }
    }

    private fun fetchData() {
        adapter.isLoading = true
        viewModel.testerInvitations()
    }

    private fun refresh() {
        // The pull spinner and the list container are hidden while the shimmer stands in for them.
        findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false
        findViewById<SwipeRefreshLayout>(R.id.swipeContainer).visibility = View.GONE
        startShimmer()
        // If a request is still pending, its response will later stop the shimmer and fill the
        // list, so no new fetch starts; the active session is requested either way.
        if (!adapter.isLoading) {
            adapter.clearInvitations()
            fetchData()
        }
        testSessionsViewModel.getActiveTestSession()
    }

    private fun initializeNavigationBar() {
        val toolbar: Toolbar = findViewById(R.id.navigation_bar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.navigation_bar_title_invitations)

        // Identifier of the drawer item selected for this screen
        Navigation.buildDrawer(
            this,
            findViewById(R.id.navigation_bar),
            3L
        )
    }

    private fun initializeRecyclerView() {
        // The adapter starts empty and is filled only by the invitationsResponse observer.
        val emptyList = ArrayList<TesterInvitation>()
        adapter = TesterInvitationsAdapter(emptyList, this) { testerInvitation ->
            val startIntent = Intent(this, InvitationDetailsActivity::class.java)
            startIntent.putExtra(Constants.EXTRA_INVITATION_ID, testerInvitation.id)
            // testCycle is nullable, so the test id extra can be null when the invitation has no
            // cycle.
            startIntent.putExtra(Constants.EXTRA_TEST_ID, testerInvitation.testCycle?.id)
            startActivity(startIntent)
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(applicationContext)
    }

    private fun startShimmer() {
        findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).visibility = View.VISIBLE
        findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).startShimmer()
    }

    private fun stopShimmer() {
        findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).stopShimmer()
        findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).visibility = View.GONE
    }

    private fun displayEmptyList() {
        // Reuses the container, icon and text view that displayServerIssue also uses; only the
        // icon and the message change.
        findViewById<ConstraintLayout>(R.id.general_issue_container).visibility = View.VISIBLE

        findViewById<AppCompatImageView>(R.id.general_issue_icon).setImageDrawable(
            ContextCompat.getDrawable(
                this,
                R.drawable.ic_empty
            )
        )
        findViewById<TextView>(R.id.empty_list_alert).text =
            getString(R.string.invitations_empty_list)
    }

    private fun displayServerIssue(errorMessage: String) {
        // Same container as the empty state, with a cloud-error icon and the view model's message
        // as the text.
        findViewById<ConstraintLayout>(R.id.general_issue_container).visibility = View.VISIBLE

        findViewById<AppCompatImageView>(R.id.general_issue_icon).setImageDrawable(
            getDrawable(R.drawable.ic_cloud_error)
        )
        findViewById<TextView>(R.id.empty_list_alert).text = errorMessage
    }
}
