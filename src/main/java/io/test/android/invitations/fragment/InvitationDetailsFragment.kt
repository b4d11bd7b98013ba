/*
 * Shows one tester invitation and, once the tester has access, lets them start, extend and end
 * timed test sessions for it. onActivityCreated reads the invitation id from the host activity's
 * intent, registers every observer, and only then asks InvitationDetailsViewModel for the details.
 * The details response fills the page, the access flag switches between the locked and unlocked
 * layouts, and access also makes TestSessionsViewModel load the active session and the available
 * session lengths. Session responses switch among three cards, and one CountDownTimer drives the
 * remaining-time text and progress bar until it reloads the invitation. Start, extend and end
 * actions, and feature expansion, are logged to Firebase Analytics with tester, test and session
 * ids.
 */
package io.test.android.invitations.fragment

import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics
import io.test.android.R
import io.test.android.UserPreferences
import io.test.android.data.Constants
import io.test.android.data.model.RequestedDevice
import io.test.android.data.model.TestFeature
import io.test.android.data.model.TestSession
import io.test.android.data.model.TesterInvitation
import io.test.android.data.model.TesterPayout
import io.test.android.invitations.InvitationDetailsActivity
import io.test.android.invitations.adapter.CollapsedTextAdapter
import io.test.android.invitations.adapter.FeaturesAdapter
import io.test.android.invitations.adapter.PayoutsAdapter
import io.test.android.invitations.adapter.RequestedDevicesAdapter
import io.test.android.invitations.viewmodel.InvitationDetailsViewModel
import io.test.android.invitations.viewmodel.TestSessionsViewModel
import io.test.android.ui.helper.CheckableButton
import io.test.android.util.DateTimeHelper
import io.test.android.util.Util

/**
 * Hosts the details page and receives feature expand callbacks from FeaturesAdapter. State kept
 * across callbacks is the loaded invitation, the session length used as progress maximum, the
 * chosen start and extend durations, and the single running countdown.
 */
class InvitationDetailsFragment : Fragment(), FeaturesAdapter.FeatureCollapsedListener {

    /**
     * Each delegate is built on first access from the initializer object passed to lazy, so none
     * is created before the fragment first reads it.
     */
    private val invitationDetailsViewModel: InvitationDetailsViewModel by lazy(InvitationDetailsFragmentViewModelClosure(this, null, null))
    private val testSessionsViewModel: TestSessionsViewModel by lazy(InvitationDetailsFragmentTestSessionsViewModelClosure(this, null, null))
    private val userPreferences: UserPreferences by lazy(InvitationDetailsFragmentInjectUserPreferencesClosure(this, null, null))
    private val firebaseAnalytics: FirebaseAnalytics by lazy(InvitationDetailsFragmentInjectFirebaseAnalyticsClosure(this, null, null))

    /**
     * Stays null until the first details response arrives; every click handler and callback that
     * reads it does nothing or logs "null" ids until then.
     */
    private var invitation: TesterInvitation? = null
    /**
     * Set from each session shown or extended and used as the progress bar maximum on every timer
     * tick; stays null until a session with a length is shown.
     */
    internal var sessionLength: Int? = null

    /**
     * Set either by newInstance before attachment or, failing that, from the host activity in
     * onActivityCreated.
     */
    private var detailsListener: InvitationDetailsListener? = null

    /**
     * At most one countdown is kept; startTimer cancels the previous one before replacing it.
     */
    private var countdownTimer: CountDownTimer? = null

    /**
     * Only wires click handlers here; data loading waits for onActivityCreated, so the observers
     * it registers are tied to this view's lifecycle.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.invitation_details_fragment, container, false)

        // Does nothing until the invitation and its id are loaded; the result comes back through
        // invitationAccessResponse, which reloads the details.
        view.findViewById<MaterialButton>(R.id.unlock).setOnClickListener {
            invitation?.id?.let {
                invitationDetailsViewModel.unlockInvitation(it)
            }
        }

        view.findViewById<AppCompatButton>(R.id.btn_start_session).setOnClickListener {
            displayStartDialog()
        }

        view.findViewById<AppCompatButton>(R.id.btn_extend_session).setOnClickListener {
            displayExtendDialog()
        }

        view.findViewById<AppCompatButton>(R.id.btn_end_session).setOnClickListener {
            displayEndDialog()
        }

        // Reads the active session's current value at click time; with a tester invitation id it
        // reopens the details screen for that invitation, otherwise it only closes this screen.
        view.findViewById<AppCompatButton>(R.id.btn_to_active_session).setOnClickListener {
            val activeSession = testSessionsViewModel.activeTestSession.value
            activeSession?.testerInvitationId?.let {
                val intent = Intent(requireContext(), InvitationDetailsActivity::class.java)
                intent.putExtra(Constants.EXTRA_INVITATION_ID, activeSession.testerInvitationId)
                intent.putExtra(Constants.EXTRA_TEST_ID, activeSession.testCycleId)
                logSessionEvent(activeSession.id, Constants.EVENT_RETURN_TO_ACTIVE_TEST_SESSION)
                // This screen is finished before the new one is started, so the back stack does
                // not keep the old details page under the active one.
                requireActivity().finish()
                startActivity(intent)
            } ?: run {
                requireActivity().finish()
            }
        }

        return view
    }

    /**
     * Cancelling here stops onTick and onFinish from running after the view is gone, where their
     * requireView calls would throw.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        countdownTimer?.cancel()
    }

    /**
     * Observers are registered before the fetch so the first response is not missed; with no
     * activity, intent or extras the page never loads.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A listener given to newInstance takes precedence; the activity is used only when it
        // implements the interface, otherwise the listener stays null and title and access
        // callbacks are skipped.
        detailsListener = detailsListener ?: activity as? InvitationDetailsListener
        // Bundle.getInt returns 0 when the key is absent, so idValue is null only when the
        // activity, intent or extras are null; missing extras key means a fetch for id 0.
        val idValue = activity?.intent?.extras?.getInt(Constants.EXTRA_INVITATION_ID)
        if (idValue != null) {
            observeData()
            fetchData(idValue)
        }
    }

    /**
     * Logs the same expand event whichever way the feature was toggled; a null test cycle id is
     * written as the string "null".
     */
    override fun onFeatureCollapsed(isCollapsed: Boolean, featureId: String) {
        val bundle = Bundle()
        bundle.putString(Constants.EVENT_PARAM_TESTER_ID, userPreferences.userID.toString())
        bundle.putString(Constants.EVENT_PARAM_TEST_ID, invitation?.testCycle?.id.toString())
        bundle.putString(Constants.EVENT_PARAM_FEATURE_ID, featureId)

        firebaseAnalytics.logEvent(Constants.EVENT_EXPAND_FEATURE, bundle)
    }

    /**
     * Requires requested_devices to be a non-null ArrayList, otherwise the cast throws; does
     * nothing before the invitation loads.
     */
    fun onDevicesClick() {
        invitation?.let {
            val devices = it.requested_devices as ArrayList<RequestedDevice>
            val adapter = RequestedDevicesAdapter(devices, requireContext())
            createInfoDialog(R.layout.dialog_devices, R.id.rv_devices, adapter)
        }
    }

    /**
     * The test cycle and its payout list must be non-null and an ArrayList or the cast throws.
     */
    fun onPayoutClick() {
        invitation?.let {
            val payouts = it.testCycle?.testerPayouts as ArrayList<TesterPayout>
            val adapter = PayoutsAdapter(payouts, requireContext())
            createInfoDialog(R.layout.dialog_payout, R.id.rv_payouts, adapter)
        }
    }

    /**
     * Results arrive through invitationResponse, hasAccess and error, which observeData must have
     * registered first.
     */
    private fun fetchData(id: Int) {
        invitationDetailsViewModel.invitationDetails(id)
    }

    /**
     * All observers use viewLifecycleOwner, so they stop with the view and are registered again if
     * the view is recreated.
     */
    private fun observeData() {
        // Makes the details section visible and stores the invitation before filling views, since
        // displayInitialData and the later access handlers read the stored field.
        invitationDetailsViewModel.invitationResponse.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<LinearLayoutCompat>(R.id.invitation_details).visibility = View.VISIBLE
            invitation = it
            displayInitialData()
        })

        // After an unlock request the whole invitation is reloaded rather than patched, so the
        // access flag and layout come from the fresh details response.
        invitationDetailsViewModel.invitationAccessResponse.observe(viewLifecycleOwner, Observer {
            invitation?.let {
                it.id?.let { invId ->
                    fetchData(invId)
                }
            }
        })

        invitationDetailsViewModel.error.observe(viewLifecycleOwner, Observer {
            displayServerIssue(it)
        })

        // The unlocked layout is shown before the session requests are made, so the session cards
        // they update are already on screen.
        invitationDetailsViewModel.hasAccess.observe(viewLifecycleOwner, Observer {
            if (it) {
                displayUnLockedView()
                // Session data is requested only when access is granted; a locked invitation never
                // loads session state.
                testSessionsViewModel.getActiveTestSession()
                testSessionsViewModel.getTestSessionLengths()
            } else {
                displayLockedView()
            }

            detailsListener?.onAccessChanged(it)
        })

        // A null response is ignored; otherwise the colour is reset to blue in case a previous
        // session had turned it red, then the active card and timer start.
        testSessionsViewModel.createTestSessionResponse.observe(viewLifecycleOwner, Observer {
            it ?: return@Observer
            updateProgressColor(R.color.colorPrimaryBlue)
            displayActiveCard(it)
            logSessionEvent(it.id, Constants.EVENT_TEST_SESSION_STARTED)
        })

        // Extending resets the colour and length, then restarts the countdown from the new end
        // time; without an end time the old timer keeps running with the new length.
        testSessionsViewModel.extendTestSessionResponse.observe(viewLifecycleOwner, Observer {
            it ?: return@Observer
            updateProgressColor(R.color.colorPrimaryBlue)
            logSessionEvent(it.id, Constants.EVENT_TEST_SESSION_EXTENDED)
            this.sessionLength = it.length
            it.endsAt?.run {
                val timeMillis = DateTimeHelper.timeLeftMillis(this)
                startTimer(timeMillis)
            }
        })

        // Ends by showing the start card; the countdown is not cancelled here.
        testSessionsViewModel.endTestSessionResponse.observe(viewLifecycleOwner, Observer {
            it ?: return@Observer
            logSessionEvent(it.id, Constants.EVENT_TEST_SESSION_STOPPED)
            displayStartCard()
        })

        // A null session changes nothing; a session belonging to another invitation shows the
        // inactive card so a second session cannot be started here.
        testSessionsViewModel.activeTestSession.observe(viewLifecycleOwner, Observer {
            it?.let {
                if (it.testerInvitationId == invitation?.id) {
                    displayActiveCard(it)
                } else {
                    displayInactiveCard()
                }
            }
        })

        // Only true shows the start card; false and null leave the current card as it is.
        testSessionsViewModel.inactiveTestSession.observe(viewLifecycleOwner, Observer {
            if (it == true)
                displayStartCard()
        })

        testSessionsViewModel.testSessionLengths.observe(viewLifecycleOwner, InvitationDetailsFragmentObserveDataClosure)
    }

    /**
     * Fills title, details, features and the collapsible text sections from the stored invitation,
     * and passes the title to the listener.
     */
    private fun displayInitialData() {
        // Builds "#<id>: <title>"; missing values appear as "null", for example "#12: null" when
        // the test cycle is absent.
        val title = "#${invitation?.id}: ${invitation?.testCycle?.title}"
        requireView().findViewById<TextView>(R.id.invitation_title).text = title
        detailsListener?.onTitleChanged(title)
        requireView().findViewById<TextView>(R.id.details).text =  invitation?.getDetails()

        // Requires the feature list to be a non-null ArrayList or the cast throws.
        val features = invitation?.testCycle?.testFeatures as ArrayList<TestFeature>
        val adapter = FeaturesAdapter(features, requireContext(), this)
        requireView().findViewById<RecyclerView>(R.id.rc_features).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rc_features).layoutManager = LinearLayoutManager(requireContext())
        // Toggles the feature list between GONE and VISIBLE and flips the arrow to match; any
        // state other than GONE counts as open.
        requireView().findViewById<RelativeLayout>(R.id.features_title).setOnClickListener {
            if (requireView().findViewById<RecyclerView>(R.id.rc_features).visibility == View.GONE) {
                requireView().findViewById<AppCompatImageView>(R.id.features_collapse)
                    ?.setImageResource(R.drawable.ic_arrow_up)
                requireView().findViewById<RecyclerView>(R.id.rc_features)?.visibility = View.VISIBLE
            } else {
                requireView().findViewById<AppCompatImageView>(R.id.features_collapse)
                    ?.setImageResource(R.drawable.ic_arrow_down)
                requireView().findViewById<RecyclerView>(R.id.rc_features)?.visibility = View.GONE
            }
        }

        // Only non-empty sections are added, in the order goal, out of scope, additional
        // requirements; when all three are empty the adapter gets an empty list.
        val collapsedTextList = arrayListOf<Pair<String, String?>>()
        invitation?.testCycle?.let {
            if (!it.goal.isNullOrEmpty()) {
                collapsedTextList.add(Pair(getString(R.string.goal), it.goal))
            }
            if (!it.outOfScope.isNullOrEmpty()) {
                collapsedTextList.add(Pair(getString(R.string.out_of_scope), it.outOfScope))
            }
            if (!it.additionalRequirements.isNullOrEmpty()) {
                collapsedTextList.add(Pair(getString(R.string.additional), it.additionalRequirements))
            }
        }
        val collapsedAdapter = CollapsedTextAdapter(collapsedTextList, requireContext())
        requireView().findViewById<RecyclerView>(R.id.rc_additional).adapter = collapsedAdapter
        requireView().findViewById<RecyclerView>(R.id.rc_additional).layoutManager = LinearLayoutManager(requireContext())
    }

    /**
     * Hides the unlocked layout and arms the unlock field, whose button is enabled only while the
     * typed text matches the required sentence.
     */
    private fun displayLockedView() {
        requireView().findViewById<LinearLayoutCompat>(R.id.layout_unlocked).visibility = View.GONE
        requireView().findViewById<LinearLayoutCompat>(R.id.layout_locked).visibility = View.VISIBLE

        val typeSentence = SpannableString(getString(R.string.type_the_sentence))
        // Colours characters 19 up to 47 of the prompt black; the string must be at least 47
        // characters long or setSpan throws.
        typeSentence.setSpan(ForegroundColorSpan(Color.BLACK), 19, 47, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().findViewById<TextView>(R.id.type_sentence).text = typeSentence

        requireView().findViewById<EditText>(R.id.input)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) { }
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                    // The match is exact and case-sensitive, with spaces counted; any edit away
                    // from the sentence disables the unlock button again.
                    val isSentenceTyped = charSequence != null && charSequence.toString() == getString(R.string.i_wont_place_any_orders)
                    requireView().findViewById<MaterialButton>(R.id.unlock).isEnabled = isSentenceTyped
                    if (isSentenceTyped) {
                        Util.hideKeyboard(requireActivity())
                    }
                }
            })

        // Enter is consumed only on key release, where it hides the keyboard; the press itself
        // returns false and passes on.
        requireView().findViewById<EditText>(R.id.input).setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_UP) {
                    Util.hideKeyboard(requireActivity())
                    return@setOnKeyListener true
                }
            }
            false
        }
    }

    /**
     * Shows the unlocked layout and each test environment row whose value is non-null, then
     * scrolls to the top.
     */
    private fun displayUnLockedView() {
        requireView().findViewById<LinearLayoutCompat>(R.id.layout_locked).visibility = View.GONE
        requireView().findViewById<LinearLayoutCompat>(R.id.layout_unlocked).visibility = View.VISIBLE

        val customerTestEnvironment = invitation?.testCycle?.customerTestEnvironment
        // A row is made visible only when its value is non-null; rows for null values keep the
        // visibility they already had.
        customerTestEnvironment?.url?.run {
            requireView().findViewById<TextView>(R.id.url).text = this
            requireView().findViewById<LinearLayoutCompat>(R.id.url_view).visibility = View.VISIBLE
        }

        customerTestEnvironment?.username?.run {
            requireView().findViewById<TextView>(R.id.username).text = this
            requireView().findViewById<LinearLayoutCompat>(R.id.username_view).visibility = View.VISIBLE
        }

        customerTestEnvironment?.password?.run {
            requireView().findViewById<TextView>(R.id.password).text = this
            requireView().findViewById<LinearLayoutCompat>(R.id.password_view).visibility = View.VISIBLE
        }

        customerTestEnvironment?.instructions?.run {
            requireView().findViewById<TextView>(R.id.instructions).text = this
            requireView().findViewById<LinearLayoutCompat>(R.id.instructions_view).visibility = View.VISIBLE
        }

        // Scrolling back to the top keeps the page from opening at the old scroll position of the
        // locked layout.
        requireView().findViewById<NestedScrollView>(R.id.scrollview).smoothScrollTo(0, 0)
    }

    /**
     * Sent to createTestSession when Start is tapped; reset to 1200 every time the start dialog
     * opens.
     */
    internal var startSessionDuration: Int = 0
    /**
     * Builds the start dialog, adds one tag per session length, and preselects the first child of
     * the grid.
     */
    private fun displayStartDialog() {
        val dialog = createSessionDialog(R.layout.dialog_start_session)

        createDurationTags(dialog, true)

        // Reads the duration when tapped, so a tag chosen after opening is used; the annotation is
        // saved so the end dialog can prefill it.
        dialog.findViewById<TextView>(R.id.btn_start).setOnClickListener {
            val annotation = dialog.findViewById<TextView>(R.id.annotation).text.toString()
            testSessionsViewModel.createTestSession(invitation?.testCycle?.id, startSessionDuration, annotation)
            userPreferences.saveStartSessionInput(annotation)
            dialog.dismiss()
        }

        // The grid must already hold at least one child and the first must be a CheckableButton,
        // otherwise elementAt or the cast throws.
        val checkableButton = dialog.findViewById<GridLayout>(R.id.grid_layout).children.elementAt(0)
        (checkableButton as CheckableButton).isChecked = true
        // Set after the listeners, so a user who taps Start without picking a tag sends 1200.
        startSessionDuration = 1200
    }

    /**
     * Sent to extendTestSession; like the start duration it is set to 1200 each time the extend
     * dialog opens.
     */
    internal var extendSessionDuration: Int = 0
    private fun displayExtendDialog() {
        val dialog = createSessionDialog(R.layout.dialog_extend_session)

        createDurationTags(dialog, false)

        // Unlike starting, extending does not save the annotation, so the end dialog still shows
        // the text typed at start.
        dialog.findViewById<TextView>(R.id.btn_extend).setOnClickListener {
            val annotation = dialog.findViewById<TextView>(R.id.annotation).text.toString()
            testSessionsViewModel.extendTestSession(extendSessionDuration, annotation)
            dialog.dismiss()
        }

        val checkableButton = dialog.findViewById<GridLayout>(R.id.grid_layout).children.elementAt(0)
        (checkableButton as CheckableButton).isChecked = true
        extendSessionDuration = 1200
    }

    /**
     * Prefills the annotation with the saved start text; ending clears it so the next session
     * starts from an empty saved value.
     */
    private fun displayEndDialog() {
        val dialog = createSessionDialog(R.layout.dialog_stop_session)
        val annotation = dialog.findViewById<TextView>(R.id.annotation)

        // pre-populate with the annotation entered when the session started
        annotation.text = userPreferences.startSessionInput

        dialog.findViewById<TextView>(R.id.btn_end).setOnClickListener {
            val annotationText = annotation.text.toString()
            testSessionsViewModel.endTestSession(annotationText)
            userPreferences.saveStartSessionInput("")
            dialog.dismiss()
        }
    }

    /**
     * Every session layout must contain cancel_btn and annotation views, since both are looked up
     * as non-null.
     */
    private fun createSessionDialog(layout: Int): Dialog {
        val dialog = Dialog(requireContext(), R.style.SessionDialogTheme)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(layout)

        // Cancel also sets the activity window to keep the soft keyboard hidden, so it does not
        // reappear after the dialog closes.
        dialog.findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
            dialog.dismiss()
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        }

        val annotation = dialog.findViewById<TextView>(R.id.annotation)
        // setRawInputType changes only the keyboard's input type, not the view's own line
        // handling, so the keyboard offers Done for this field.
        annotation.imeOptions = EditorInfo.IME_ACTION_DONE
        annotation.setRawInputType(InputType.TYPE_CLASS_TEXT)

        dialog.show()
        // The full-screen size is applied to the window after show().
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        return dialog
    }

    /**
     * Adds one tag per entry of the lengths' current value; when lengths have not loaded yet the
     * value is null and no tags are added.
     */
    private fun createDurationTags(dialog: Dialog, isStart: Boolean) {
        testSessionsViewModel.testSessionLengths.value?.forEach {
            val checkableButton = CheckableButton(requireContext())
            checkableButton.text = it.name
            checkableButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            // The entry key is stored as the view tag so a click can be traced back to its length
            // entry.
            checkableButton.tag = it.key
            checkableButton.gravity = Gravity.CENTER
            checkableButton.isChecked = false

            val popPadding = requireActivity().resources.getDimensionPixelSize(R.dimen.space_small)
            checkableButton.setPadding(popPadding, popPadding, popPadding, popPadding)
            checkableButton.background = ResourcesCompat
                .getDrawable(requireActivity().resources, R.drawable.checkable_button_bg, null)

            // The dialog and isStart are passed to the click handler so one builder serves both
            // the start and the extend dialog.
            checkableButton.setOnClickListener(
                InvitationDetailsFragmentCreateDurationTagsClosure(checkableButton, this, dialog, isStart)
            )

            // Every tag gets the same fixed width and height from dimensions, with a small start
            // and top margin.
            val layoutParamsWidthPx = requireActivity().resources.getDimensionPixelSize(R.dimen.tag_width)
            val layoutParamsHeightPx = requireActivity().resources.getDimensionPixelSize(R.dimen.tag_height)
            val layoutParams = ViewGroup.LayoutParams(layoutParamsWidthPx, layoutParamsHeightPx)

            // create custom layout params
            val customParams = LinearLayout.LayoutParams(layoutParams)
            val marginPx = requireActivity().resources.getDimensionPixelSize(R.dimen.space_small)
            customParams.marginStart = marginPx
            customParams.topMargin = marginPx
            checkableButton.layoutParams = customParams

            dialog.findViewById<GridLayout>(R.id.grid_layout).addView(checkableButton)
        }
    }

    /**
     * Shows a list dialog for devices or payouts; the layout must contain the given RecyclerView
     * id or the lookup throws.
     */
    private fun<T : RecyclerView.ViewHolder> createInfoDialog(layoutId: Int, recyclerViewId: Int, adapter: RecyclerView.Adapter<T>) {
        val dialog = Dialog(requireContext())

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(layoutId)

        val recyclerView = dialog.findViewById<RecyclerView>(recyclerViewId)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        dialog.show()
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Each of the three card methods leaves exactly one of start, active and inactive visible.
     */
    private fun displayStartCard() {
        this.requireView().findViewById<View>(R.id.cv_start).visibility = View.VISIBLE
        this.requireView().findViewById<View>(R.id.cv_active).visibility = View.GONE
        this.requireView().findViewById<View>(R.id.cv_inactive).visibility = View.GONE
    }

    /**
     * sessionLength is set before the timer starts so the first tick already has the progress
     * maximum.
     */
    private fun displayActiveCard(testSession: TestSession) {
        this.requireView().findViewById<View>(R.id.cv_start).visibility = View.GONE
        this.requireView().findViewById<View>(R.id.cv_active).visibility = View.VISIBLE
        this.requireView().findViewById<View>(R.id.cv_inactive).visibility = View.GONE

        // When endsAt is null no timer starts and the card keeps its previous time text.
        this.sessionLength = testSession.length
        testSession.endsAt?.run {
            val timeMillis = DateTimeHelper.timeLeftMillis(this)
            startTimer(timeMillis)
        }
    }

    private fun displayInactiveCard() {
        this.requireView().findViewById<View>(R.id.cv_start).visibility = View.GONE
        this.requireView().findViewById<View>(R.id.cv_active).visibility = View.GONE
        this.requireView().findViewById<View>(R.id.cv_inactive).visibility = View.VISIBLE
    }

    /**
     * Counts down from timeMillis in 1000 ms ticks; a zero or negative time goes straight to
     * onFinish.
     */
    private fun startTimer(timeMillis: Long) {
        // Cancelling first keeps only one timer updating the card when sessions are shown or
        // extended again.
        countdownTimer?.cancel()
        countdownTimer = object : CountDownTimer(timeMillis, 1000) {
            override fun onFinish() {
                // When time runs out the invitation is reloaded, rerunning the access and session
                // loading chain in observeData.
                invitation?.let {
                    it.id?.let { invId -> fetchData(invId) }
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                updateCardTime(millisUntilFinished)
            }
        }

        countdownTimer?.start()
    }

    /**
     * Splits the remaining time into hours, minutes and seconds, updates the text and progress,
     * and turns the display red in the last minute.
     */
    private fun updateCardTime(millis: Long) {
        val hourInMillis = 1000 * 60 * 60
        val minuteInMillis = 1000 * 60
        var timeLeft = millis
        // For example 3,725,000 ms gives 1 hour, leaving 125,000, then 2 minutes, leaving 5,000,
        // then 5 seconds, shown as "1:" then 2 and 5 through integerToString.
        val hours = (timeLeft / hourInMillis)
        timeLeft %= hourInMillis
        val minutes = (timeLeft / minuteInMillis)
        timeLeft %= minuteInMillis
        val seconds = (timeLeft % minuteInMillis) / 1000

        val hoursStr = if (hours > 0) "$hours:" else ""
        this.requireView().findViewById<TextView>(R.id.active_card_time_left).text =
            hoursStr + DateTimeHelper.integerToString(minutes.toInt()) + ":" +  DateTimeHelper.integerToString(seconds.toInt())

        // Progress is the remaining whole seconds against the session length, so the same example
        // sets progress 3725.
        sessionLength?.let {
            this.requireView().findViewById<ProgressBar>(R.id.active_card_progress_view).max = it
            this.requireView().findViewById<ProgressBar>(R.id.active_card_progress_view).progress = (millis / 1000).toInt()
        }

        // At 60,000 ms or less the colour switches to red; the start and extend observers switch
        // it back to blue.
        if (millis <= minuteInMillis) {
            if (requireView().findViewById<TextView>(R.id.active_card_time_left).currentTextColor != R.color.Red) {
                // show red to indicate the session will soon end
                updateProgressColor(R.color.Red)
            }
        }
    }

    /**
     * Takes a colour resource id, resolves it to a colour, and applies it to the title, the time
     * text and the progress tint together.
     */
    private fun updateProgressColor(@ColorRes color: Int) {
        val intColor = ContextCompat.getColor(requireContext(), color)
        requireView().findViewById<TextView>(R.id.active_card_time_title).setTextColor(intColor)
        requireView().findViewById<TextView>(R.id.active_card_time_left).setTextColor(intColor)
        requireView().findViewById<ProgressBar>(R.id.active_card_progress_view).progressTintList = ColorStateList.valueOf(intColor)
    }

    /**
     * Shows the error message from the view model as a long toast.
     */
    private fun displayServerIssue(error: String?) {
        Toast.makeText(requireContext(), error, Toast.LENGTH_LONG).show()
    }

    /**
     * Every id is stored as a string; a null session or test id becomes "null" through toString.
     */
    private fun logSessionEvent(sessionId: Int?, event: String) {
        val bundle = Bundle()
        bundle.putString(Constants.EVENT_PARAM_TESTER_ID, userPreferences.userID.toString())
        bundle.putString(Constants.EVENT_PARAM_TEST_ID, invitation?.testCycle?.id.toString())
        bundle.putString(Constants.EVENT_PARAM_TEST_SESSION_ID, sessionId.toString())

        firebaseAnalytics.logEvent(event, bundle)
    }

    /**
     * Implemented by the host or passed to newInstance; onTitleChanged gets the same title shown
     * on the page, onAccessChanged fires after the layout has switched.
     */
    interface InvitationDetailsListener {
        fun onTitleChanged(title: String)
        fun onAccessChanged(hasAccess: Boolean)
    }

    /**
     * newInstance sets the listener before attachment, so onActivityCreated keeps it instead of
     * casting the activity.
     */
    companion object {
        fun newInstance(listener: InvitationDetailsListener): InvitationDetailsFragment =
            InvitationDetailsFragment().also {
                it.detailsListener = listener
            }
    }
}
