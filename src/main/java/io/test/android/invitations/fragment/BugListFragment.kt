/*
 * Shows a searchable, filterable list of bugs for the test cycle whose id comes from the hosting
 * activity's intent extras, and opens a bug's report screen on tap. The search box, the removable
 * tag chips and a fullscreen filter dialog all change the view model's shared `filter` object;
 * chip and dialog-button changes then call `reloadData`, which hands that filter back to the view
 * model. Results come back through LiveData observed in `observeData`, which replaces the adapter
 * contents, reports the count, rebuilds the tags and updates an open dialog. `onActivityCreated`
 * reads the id, starts observing, then requests filter options and the first load. Scrolling to
 * the end fetches more, and swipe-to-refresh forces a fresh fetch; `isLoading` keeps these from
 * overlapping.
 */
package io.test.android.invitations.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.OnScrollListener
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.analytics.FirebaseAnalytics
import io.test.android.R
import io.test.android.UserPreferences
import io.test.android.afterTextChangedDebounce
import io.test.android.data.Constants
import io.test.android.data.model.Bug
import io.test.android.data.model.Option
import io.test.android.invitations.BugReportActivity
import io.test.android.invitations.adapter.BugListAdapter
import io.test.android.invitations.viewmodel.BugListViewModel
import io.test.android.invitations.viewmodel.Order
import io.test.android.ui.helper.CheckableButton
import io.test.android.util.Util
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.verticalPadding
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BugListFragment : Fragment(), KoinComponent {

    interface BugCountListener {
        fun onBugCountChanged(count: Int)
    }

    private lateinit var adapter: BugListAdapter
    private var testCycleId: Int? = null
    /**
     * Guards every use of the lateinit `dialog`: set true only after the dialog is shown, and set
     * back to false by its dismiss listener.
     */
    private var isDialogVisible = false
    /**
     * Becomes true on the first non-null filter options and is never reset, so the filter dialog
     * cannot open before options have loaded.
     */
    private var hasFilterOptions = false
    /**
     * Either set by `newInstance` or, failing that, taken from the activity in
     * `onActivityCreated`; when both are absent, count updates are skipped.
     */
    private var bugCountListener: BugCountListener? = null
    private lateinit var dialog: Dialog
    private val viewModel: BugListViewModel by viewModel()
    private val firebaseAnalytics by inject<FirebaseAnalytics>()
    private val userPreferences by inject<UserPreferences>()

    companion object {
        // Shared by every instance because it lives in the companion object; holds the dy of the
        // most recent `onScrolled` so that `onScrollStateChanged` can tell which way the last
        // scroll moved.
        var lastScrollDy: Int = 0
        fun newInstance(listener: BugCountListener): BugListFragment {
            val bugListFragment = BugListFragment()
            bugListFragment.bugCountListener = listener
            return bugListFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.bug_list_fragment, container, false)
        val clearQuery = view.findViewById<ImageButton>(R.id.clear_query)
        clearQuery.setOnClickListener {
            val query = view.findViewById<EditText>(R.id.input_search)
            query.text.clear()
            Util.hideKeyboard(requireActivity())
        }
        val inputSearch = view.findViewById<EditText>(R.id.input_search)
        // Only updates `filter.query` (trimmed) and the clear button's visibility; it does not
        // call `reloadData`.
        afterTextChangedDebounce(inputSearch, 600) { query ->
            val clearSearch = view.findViewById<ImageButton>(R.id.clear_query)
            if (query.isEmpty()) {
                clearSearch.visibility = View.GONE
            } else {
                clearSearch.visibility = View.VISIBLE
            }
            with(viewModel.filter) {
                this.query = query.trim()
            }
        }
        val inputQuery = view.findViewById<EditText>(R.id.input_search)
        // Returns true for every action, so all editor actions are consumed, not only search.
        inputQuery.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Util.hideKeyboard(requireActivity())
            }
            true
        }
        initRecyclerView(view)
        val mSwipeToRefresh = SwipeRefreshLayout.OnRefreshListener {
            refresh()
        }
        view.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
            .setOnRefreshListener(mSwipeToRefresh)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Keeps a listener given to `newInstance` and otherwise uses the activity when it
        // implements the interface.
        bugCountListener = bugCountListener ?: activity as? BugCountListener
        // `Bundle.getInt` returns 0 when extras exist but lack the key, so the id is null only
        // when the intent has no extras at all.
        testCycleId = if (activity != null && activity?.intent!= null && activity?.intent?.extras!= null) {
            activity?.intent?.extras?.getInt(Constants.EXTRA_TEST_ID)
        } else null
        observeData()
        // Without an id no filter options are requested, so `hasFilterOptions` stays false and
        // `onFilterClick` does nothing.
        testCycleId?.let {
            viewModel.getFilterOptions(it)
        }
        fetchData(false)
        logEvent()
    }

    fun onFilterClick() {
        // Also prevents a second dialog from replacing the `dialog` field while one is already
        // open.
        if(!isDialogVisible && hasFilterOptions) {
            displayFiltersDialog()
        }
    }

    private fun initRecyclerView(view: View) {
        val onClickListener = { bug: Bug ->
            val intent = Intent(requireActivity(), BugReportActivity::class.java)
            intent.putExtra(Constants.EXTRA_BUG_ID, bug.id)
            startActivity(intent)
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // Starts empty; rows arrive only through the `bugs` observer.
        adapter = BugListAdapter(ArrayList(), requireContext(), onClickListener)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        view.findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(onScrollListener())
    }

    /**
     * Rebuilds the chip row from scratch, severities first and then features, each in its set's
     * insertion order.
     */
    private fun displayTags() {
        requireView().findViewById<LinearLayout>(R.id.tags_container).removeAllViews()
        viewModel.filter.apply {
            severities.forEach {
                requireView().findViewById<LinearLayout>(R.id.tags_container).addView(renderTag(it, severities))
            }
            features.forEach {
                requireView().findViewById<LinearLayout>(R.id.tags_container).addView(renderTag(it, features))
            }
        }
    }

    /**
     * `options` is the filter's own set, so removing the item here changes the live filter before
     * `reloadData` sends it to the view model.
     */
    private fun renderTag(item: Option, options: LinkedHashSet<Option>): View {
        val tagView = LayoutInflater.from(requireContext()).inflate(R.layout.tag_view, null)
        val tagTitle = tagView.findViewById<TextView>(R.id.tag_title)
        tagTitle.text = item.name
        tagView.setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.tags_container).removeView(tagView)
            options.remove(item)
            reloadData()
        }
        return tagView
    }

    override fun onDestroyView() {
        // Dismisses the dialog so it does not outlive the view; the dismiss listener then clears
        // the flag.
        if (isDialogVisible) dialog.dismiss()
        super.onDestroyView()
    }

    private fun displayFiltersDialog() {
        // A new dialog is built on every open, so listeners from an earlier dialog are not reused.
        dialog = Dialog(requireContext(), R.style.FullscreenDialogTheme)
        dialog.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCancelable(true)
            setContentView(R.layout.dialog_filters)
            setOnDismissListener {
                isDialogVisible = false
            }
            findViewById<AppCompatImageButton>(R.id.back_btn).setOnClickListener {
                dismiss()
            }
            findViewById<AppCompatTextView>(R.id.bugs_count).setOnClickListener {
                dismiss()
            }
            // Resets the filter and redraws the controls in place without calling `reloadData`.
            findViewById<AppCompatTextView>(R.id.clear_btn).setOnClickListener {
                viewModel.resetFilter()
                renderDialog(this)
            }
        }
        renderDialog(dialog)
        dialog.show()
        // Sets the window size after `show()` so the dialog fills the screen.
        dialog.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        isDialogVisible = true
    }

    /**
     * Syncs the dialog controls with the current filter and can be called again on the same
     * dialog, which is why the containers are emptied before buttons are added. The sort and
     * submitter radios only write to the filter, while the feature and severity buttons also call
     * `reloadData` immediately.
     */
    private fun renderDialog(dialog: Dialog) {
        val sort = dialog.findViewById<RadioGroup>(R.id.toggle_sort)
        val submitter = dialog.findViewById<RadioGroup>(R.id.toggle_submitter)
        // Listeners are detached before the programmatic `check` calls so that syncing the radios
        // does not write back into the filter; they are reattached afterwards.
        sort.setOnCheckedChangeListener(null)
        submitter.setOnCheckedChangeListener(null)
        // Any order other than OLDEST is shown as Newest.
        if (viewModel.filter.order == Order.OLDEST.value) {
            sort.check(R.id.oldest)
        } else {
            sort.check(R.id.newest)
        }
        // Any submitter value other than "me" is shown as All.
        if (viewModel.filter.submitter == "me") {
            submitter.check(R.id.my_bugs)
        } else {
            submitter.check(R.id.all_bugs)
        }
        sort.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.newest -> {
                    viewModel.filter.order = Order.NEWEST.value
                }
                R.id.oldest -> {
                    viewModel.filter.order = Order.OLDEST.value
                }
            }
        }
        submitter.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.all_bugs -> {
                    viewModel.filter.submitter = "all"
                }
                R.id.my_bugs -> {
                    viewModel.filter.submitter = "me"
                }
            }
        }
        // The count comes from what the adapter holds now, not from the new selection; the `bugs`
        // observer updates it after a reload.
        dialog.findViewById<AppCompatTextView>(R.id.bugs_count).text =
            "${adapter.bugs.size} bugs found"
        dialog.findViewById<LinearLayout>(R.id.features_container).removeAllViews()
        dialog.findViewById<LinearLayout>(R.id.types_container).removeAllViews()
        // When options are null, no feature buttons are drawn.
        viewModel.filterOptions.value?.features?.let { features ->
            for (i in features.indices) {
                val button = CheckableButton(requireContext())
                button.text = features[i].name
                // The initial state is applied before the listener is attached, so drawing the
                // buttons does not trigger reloads.
                button.isChecked = viewModel.isFeatureChecked(features[i].key)
                button.horizontalPadding =
                    requireActivity().resources.getDimensionPixelSize(R.dimen.space_small)
                button.verticalPadding =
                    requireActivity().resources.getDimensionPixelSize(R.dimen.space_smaller)
                button.background = ResourcesCompat.getDrawable(
                    requireActivity().resources,
                    R.drawable.checkable_button_bg,
                    null
                )
                button.setOnCheckedChangeListener(object : CheckableButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(button: CheckableButton?, isChecked: Boolean) {
                        if (isChecked) viewModel.filter.features.add(features[i])
                        else viewModel.filter.features.remove(features[i])
                        reloadData()
                    }
                })
                // Height is fixed to `tag_height` and width wraps the label.
                val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        requireActivity().resources.getDimensionPixelSize(R.dimen.tag_height)
                    )
                )
                layoutParams.marginEnd =
                    requireActivity().resources.getDimensionPixelSize(R.dimen.space_small)
                layoutParams.topMargin =
                    requireActivity().resources.getDimensionPixelSize(R.dimen.space_small)
                button.layoutParams = layoutParams
                dialog.findViewById<LinearLayout>(R.id.features_container).addView(button)
            }
        }
        // Same construction as the feature buttons, but it reads and writes the severities set and
        // fills `types_container`.
        viewModel.filterOptions.value?.severities?.let { severities ->
            for (i in severities.indices) {
                val button = CheckableButton(requireContext())
                button.text = severities[i].name
                button.isChecked = viewModel.isSeverityChecked(severities[i].key)
                button.horizontalPadding =
                    requireActivity().resources.getDimensionPixelSize(R.dimen.space_small)
                button.verticalPadding =
                    requireActivity().resources.getDimensionPixelSize(R.dimen.space_smaller)
                button.background = ResourcesCompat.getDrawable(
                    requireActivity().resources,
                    R.drawable.checkable_button_bg,
                    null
                )
                button.setOnCheckedChangeListener(object : CheckableButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(button: CheckableButton?, isChecked: Boolean) {
                        if (isChecked) viewModel.filter.severities.add(severities[i])
                        else viewModel.filter.severities.remove(severities[i])
                        reloadData()
                    }
                })
                val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        requireActivity().resources.getDimensionPixelSize(R.dimen.tag_height)
                    )
                )
                layoutParams.marginEnd =
                    requireActivity().resources.getDimensionPixelSize(R.dimen.space_small)
                layoutParams.topMargin =
                    requireActivity().resources.getDimensionPixelSize(R.dimen.space_small)
                button.layoutParams = layoutParams
                dialog.findViewById<LinearLayout>(R.id.types_container).addView(button)
            }
        }
    }

    private fun reloadData() {
        // The spinner shows only while the dialog is open; the `bugs` observer hides it again.
        if (isDialogVisible) {
            dialog.findViewById<ProgressBar>(R.id.dialog_progress).visibility = View.VISIBLE
        }
        viewModel.filter(viewModel.filter)
    }

    /**
     * Every observer is bound to `viewLifecycleOwner`, so callbacks stop once the view is
     * destroyed.
     */
    private fun observeData() {
        viewModel.bugs.observe(viewLifecycleOwner, androidx.lifecycle.Observer { bugs ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).run {
                this.isRefreshing = false
                this.visibility = View.VISIBLE
            }
            // Clearing `isLoading` here re-enables paging from the scroll listener and
            // swipe-to-refresh.
            viewModel.isLoading = false
            // Each emission replaces the adapter contents rather than appending to them, so the
            // list shows exactly the latest emitted collection.
            adapter.clearBugs()
            adapter.addBugs(bugs)
            bugCountListener?.onBugCountChanged(adapter.itemCount)
            displayTags()
            if (isDialogVisible) {
                with(dialog) {
                    findViewById<ProgressBar>(R.id.dialog_progress).visibility = View.GONE
                    findViewById<AppCompatTextView>(R.id.bugs_count).text =
                        "${adapter.bugs.size} bugs found"
                }
            }
        })
        // Does the same reset as the `bugs` observer so a failed load does not leave the list
        // hidden or `isLoading` stuck, then shows the message as a toast.
        viewModel.error.observe(viewLifecycleOwner, androidx.lifecycle.Observer { error ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).run {
                this.isRefreshing = false
                this.visibility = View.VISIBLE
            }
            viewModel.isLoading = false
            displayServerIssue((error))
        })
        viewModel.isFiltered.observe(viewLifecycleOwner, androidx.lifecycle.Observer { isFiltered ->
            if (isFiltered) {
                adapter.clearBugs()
            }
        })
        viewModel.filterOptions.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            if (it != null) hasFilterOptions = true
        })
    }

    /**
     * `isLoading` is set before the request and cleared by the `bugs` or `error` observer; with no
     * test cycle id, no request is made.
     */
    private fun fetchData(isForceUpdate: Boolean) {
        viewModel.let {
            it.isLoading = true
            testCycleId?.let { id ->
                it.getTestCycleBugs(id, isForceUpdate)
            }
        }
    }

    private fun refresh() {
        // Hides the list at once and drops the built-in spinner; the list reappears only when the
        // `bugs` or `error` observer fires.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).run {
            this.isRefreshing = false
            this.visibility = View.GONE
        }
        // When a load is already running nothing new is fetched, and the list stays hidden until
        // that load returns.
        if (!viewModel.isLoading) {
            adapter.clearBugs()
            fetchData(true)
        }
    }

    private fun displayServerIssue(errorMessage: String?) {
        Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_LONG).show()
    }

    private fun logEvent() {
        val bundle = Bundle()
        // With no test cycle id, Kotlin's `toString` on null yields the text "null".
        bundle.putString(Constants.EVENT_PARAM_TEST_ID, testCycleId.toString())
        bundle.putString(Constants.EVENT_PARAM_TESTER_ID, userPreferences.userID.toString())
        firebaseAnalytics.logEvent(Constants.EVENT_BUG_LIST_ACCESSED, bundle)
    }

    /**
     * Scrolling near the end triggers the next fetch, and a settling fling shows or hides the
     * search bar and tags depending on the last scroll direction.
     */
    private fun onScrollListener(): OnScrollListener{
        return object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                if (!viewModel.isLoading) {
                    // Fetches when the last fully visible row is the final item. For example, with
                    // 20 rows, position 19 ≥ 19 fetches but 18 does not. On an empty list both
                    // sides are -1, so a fetch is also requested.
                    if (layoutManager.findLastCompletelyVisibleItemPosition() >= layoutManager.itemCount - 1) {
                        fetchData(false)
                    }
                }
                lastScrollDy = dy
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Only the settling phase after a fling changes visibility. For example, a last dy
                // of 35 hides both bars, while -12 or 0 shows them.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    if (lastScrollDy <= 0) { // Last scroll went up or did not move
                        requireView().findViewById<RelativeLayout>(R.id.search_layout).visibility = android.view.View.VISIBLE
                        requireView().findViewById<HorizontalScrollView>(R.id.tags_layout).visibility = android.view.View.VISIBLE
                    } else { // Last scroll went down
                        requireView().findViewById<RelativeLayout>(R.id.search_layout).visibility = android.view.View.GONE
                        requireView().findViewById<HorizontalScrollView>(R.id.tags_layout).visibility = android.view.View.GONE
                    }
                }
            }
        }
    }
}
