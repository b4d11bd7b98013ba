/*
 * Shows a pull-to-refresh list of test sessions loaded through the view model, reports the shown
 * row count to a listener, and logs an analytics event when the screen opens. onCreateView
 * inflates the layout and builds the adapter. onActivityCreated then resolves the listener and
 * test cycle id, subscribes to the session and error streams, and requests data. The view model's
 * isLoading flag is shared by fetch, refresh and both observers, so a pull cannot start a second
 * request while one is pending.
 */
package io.test.android.invitations.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.analytics.FirebaseAnalytics
import io.test.android.R
import io.test.android.UserPreferences
import io.test.android.data.Constants
import io.test.android.invitations.adapter.TestSessionsAdapter
import io.test.android.invitations.viewmodel.TestSessionsViewModel
import kotlinx.android.synthetic.main.test_sessions_fragment.*
import kotlinx.android.synthetic.main.test_sessions_fragment.view.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent

class TestSessionsFragment : Fragment(), KoinComponent {
    private val firebaseAnalytics: FirebaseAnalytics by inject()
    private val userPreferences: UserPreferences by inject()

    interface TestCycleCountListener {
        fun onTestCycleCountChanged(count: Int)
    }

    companion object {
        /**
         * The listener is stored in a plain field, not in arguments, so a recreated fragment loses
         * it and falls back to the activity.
         */
        fun newInstance(listener: TestCycleCountListener): TestSessionsFragment {
            val instance = TestSessionsFragment()
            instance.testCycleCountListener = listener
            return instance
        }
    }

    private var testCycleCountListener: TestCycleCountListener? = null
    private val viewModel: TestSessionsViewModel by viewModel()
    private lateinit var adapter: TestSessionsAdapter
    private var testCycleId: Int? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.test_sessions_fragment, container, false)

        initRecyclerView(view)

        view.swipeContainer.setOnRefreshListener {
            refresh()
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Keeps a listener from newInstance, else uses the activity if it implements the
        // interface, else stays null and counts go unreported.
        testCycleCountListener = testCycleCountListener ?: activity as? TestCycleCountListener

        val bundle = activity?.intent?.extras
        // With no intent extras the id stays null, and the analytics event then logs the text
        // "null".
        testCycleId = bundle?.getInt(Constants.EXTRA_TEST_ID)

        observeData()
        fetchData()

        logEvent()
    }

    private fun initRecyclerView(view: View) {
        view.recycler_view.layoutManager = LinearLayoutManager(requireContext())
        adapter = TestSessionsAdapter(arrayListOf(), requireContext())
        view.recycler_view.adapter = adapter
    }

    private fun observeData() {
        viewModel.testSessions.observe(viewLifecycleOwner, Observer {
            // Any result stops the spinner, reshows the list that refresh hid, and clears the
            // loading flag so the next pull can fetch.
            swipeContainer.isRefreshing = false
            swipeContainer.visibility = View.VISIBLE
            viewModel.isLoading = false
            // Clearing first makes each emission replace the rows instead of appending to them.
            adapter.clearTestSessions()

            if (it.isNullOrEmpty())
                empty_view.visibility = View.VISIBLE
            else {
                empty_view.visibility = View.GONE
                adapter.addTestSessions(it)
            }

            // Uses the adapter's count after the update, so a null or empty result reports 0.
            testCycleCountListener?.onTestCycleCountChanged(adapter.itemCount)
        })

        viewModel.error.observe(viewLifecycleOwner,
            Observer { swipeContainer.isRefreshing = false
                swipeContainer.visibility = View.VISIBLE

                viewModel.isLoading = false
                // A null message still shows a toast, with empty text.
                displayServerIssue(it ?: "")
            }
             )
    }

    private fun fetchData() {
        // Only the two observers reset this flag.
        viewModel.isLoading = true
        viewModel.getTestSessions()
    }

    private fun refresh() {
        swipeContainer.isRefreshing = false
        // The list stays hidden until an observer fires, even when a pending load makes this pull
        // skip the fetch.
        swipeContainer.visibility = View.GONE

        if (!viewModel.isLoading) {
            adapter.clearTestSessions()
            fetchData()
        }
    }

    private fun displayServerIssue(errorMessage: String) {
        Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_LONG).show()
    }

    private fun logEvent() {

        val bundle = Bundle().apply {
            putString(Constants.EVENT_PARAM_TEST_ID, testCycleId.toString())
            putString(Constants.EVENT_PARAM_TESTER_ID, userPreferences.userID.toString())
        }
        firebaseAnalytics.logEvent(Constants.EVENT_TEST_CYCLE_LIST_ACCESSED, bundle)
    }
}
