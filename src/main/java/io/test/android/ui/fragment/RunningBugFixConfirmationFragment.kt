/*
 * Shows a running bug-fix confirmation and its completion form. onActivityCreated reads the view
 * model's bugFixConfirmation value to render the bug, its customer test environment and any
 * additional requirement, then wires the form: status toggle, device choice, attachments, comment
 * and submit. The status choice (checkedId) feeds the view model's status and comment rules, whose
 * requiredFieldsPresent result enables the submit button. A countdown started in onStart and
 * cancelled in onStop expires the execution by clearing runningExecution and reposting the
 * LiveData. Files picked under request code 1 are merged into selectedAttachments, and submitting
 * sends the execution id, status event, comment, device and attachment ids to testerAPI.
 */
package io.test.android.ui.fragment

import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.analytics.FirebaseAnalytics
import com.synnapps.carouselview.CarouselView
import com.synnapps.carouselview.ImageClickListener
import com.zhihu.matisse.Matisse

import io.test.android.R
import io.test.android.UserPreferences
import io.test.android.api.TesterAPI
import io.test.android.model.BugAttachment
import io.test.android.model.BugLegacy
import io.test.android.model.CustomerTestEnvironment
import io.test.android.model.SelectedAttachment
import io.test.android.ui.BugFixConfirmationDetailsActivity
import io.test.android.ui.adapter.BugFixConfirmationSelectedAttachmentAdapter
import io.test.android.ui.adapter.BugStepAdapter
import io.test.android.ui.helper.FileSelector
import io.test.android.viewmodel.BugFixConfirmationViewModel

import org.jetbrains.anko.sdk27.coroutines.textChangedListener
import org.koin.android.ext.android.inject

/**
 * Needs viewModel and testerAPI assigned from outside before onActivityCreated, and must be hosted
 * by BugFixConfirmationDetailsActivity because several steps cast activity to it.
 */
class RunningBugFixConfirmationFragment : Fragment() {
    internal val firebaseAnalytics: FirebaseAnalytics by inject()
    internal val userPreferences: UserPreferences by inject()
    /**
     * When null, attachment upload is never wired and submitExecution returns at once without
     * calling the API.
     */
    var testerAPI: TesterAPI? = null
    /**
     * When null at onActivityCreated, nothing is rendered and no listener or observer is
     * registered.
     */
    var viewModel: BugFixConfirmationViewModel? = null
    /**
     * Cancelled by stopCountDownTimer but never reset to null; startCountDownTimer replaces it.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Built only when the running execution has a device requirement; otherwise tapping the device
     * selector does nothing.
     */
    internal var deviceSelectDialog: AlertDialog? = null

    /**
     * Assigned only inside initializeAttachmentUpload when both context and testerAPI are present;
     * reading it before then throws UninitializedPropertyAccessException.
     */
    internal lateinit var selectedAttachmentAdapter: BugFixConfirmationSelectedAttachmentAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.running_bug_fix_confirmation_fragment, container, false)

    /**
     * Runs after the view exists, so the requireView lookups below succeed; rendering happens
     * first, then the form is wired.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel?.let { viewModel ->
            viewModel.bugFixConfirmation.value?.let { bugFixConfirmation ->
                bugFixConfirmation.bug?.let { bug ->
                    renderBug(bug)
                }
                bugFixConfirmation.customerTestEnvironment?.let { customerTestEnvironment ->
                    renderCustomerTestEnvironment(customerTestEnvironment)
                }

                // Hidden first so a null additionalRequirement leaves the block hidden; only a
                // present requirement shows it with its text.
                requireView().findViewById<LinearLayoutCompat>(R.id.confirmation_additional_requirements_container).apply {
                    visibility = GONE
                }
                bugFixConfirmation.additionalRequirement?.let { additionalRequirement ->
                    requireView().findViewById<LinearLayoutCompat>(R.id.confirmation_additional_requirements_container).apply {
                        visibility = VISIBLE
                    }
                    requireView().findViewById<TextView>(R.id.confirmation_additional_requirements).apply {
                        text = additionalRequirement
                    }
                }

                // The detail scroll view is revealed and the host's loading screen stopped only
                // when bugFixConfirmation already has a value.
                requireView().findViewById<NestedScrollView>(R.id.running_bug_fix_confirmation_detail).apply {
                    visibility = VISIBLE
                }

                (activity as BugFixConfirmationDetailsActivity).stopLoadingScreen()
            }

            requireView().findViewById<MaterialButton>(R.id.cancel_execution).setOnClickListener {
                (activity as BugFixConfirmationDetailsActivity).cancelExecution()
            }

            initializeToggleButton(viewModel)
            initializeDeviceSelectDialog(viewModel)
            initializeAttachmentUpload(viewModel)
            initializeComment(viewModel)
            initializeSubmitButton(viewModel)
        }
    }

    /**
     * Builds a single-choice dialog from deviceRequirement.deviceSelectOptions(), listing each
     * option's deviceName, and binds the selector view to open it.
     */
    private fun initializeDeviceSelectDialog(viewModel: BugFixConfirmationViewModel) {
        context?.let { context ->
            viewModel.bugFixConfirmation.value?.let {
                it.runningExecution?.let {
                    it.deviceRequirement?.let { deviceRequirement ->
                        val builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AppAlertTheme))
                            .apply {
                                setTitle("Select a device")
                                setPositiveButton("Done", RunningBugFixConfirmationFragmentInitializeDeviceSelectDialogDoneClosure)

                                val deviceSelectOptions = deviceRequirement.deviceSelectOptions()
                                val deviceAndBrowserNames = deviceSelectOptions.map { it.deviceName }.toTypedArray()

                                // -1 means no row is checked when the dialog first opens.
                                setSingleChoiceItems(deviceAndBrowserNames, -1, RunningBugFixConfirmationFragmentInitializeDeviceSelectDialogChoiceClosure(
                                        deviceSelectOptions,
                                        context,
                                        this@RunningBugFixConfirmationFragment,
                                        viewModel))
                        }

                        deviceSelectDialog = builder.create()
                    }
                }
            }

            // Registered even when no dialog could be built, so selectedDevice changes are still
            // observed.
            viewModel.selectedDevice.observe(viewLifecycleOwner,
                RunningBugFixConfirmationFragmentInitializeDeviceSelectDialogSelectedDeviceClosure(context, this, viewModel)
            )

            requireView().findViewById<FrameLayout>(R.id.confirmation_device_select).apply {
                setOnClickListener {
                    deviceSelectDialog?.run {
                        // The isShowing check keeps repeated taps from stacking a second show
                        // call.
                        if (!isShowing) {
                            show()
                        }
                    }
                }
            }
        }
    }

    private fun initializeToggleButton(viewModel: BugFixConfirmationViewModel) {
        requireView().findViewById<MaterialButtonToggleGroup>(R.id.toggle_buttons)
            .addOnButtonCheckedListener(RunningBugFixConfirmationFragmentInitializeToggleButtonClosure(viewModel))

        // Each non-null status choice reveals the form, updates whether a status event and comment
        // are required, and recomputes required-field presence; a null value changes nothing.
        viewModel.checkedId.observe(viewLifecycleOwner, Observer {
            it?.let {
                displayAndFocusForm()
                viewModel.setStatusEventAndCommentRequired(it)
                viewModel.setRequiredFieldsPresence()
            }
        })

        // Restores a choice already held by the view model by checking the matching button, and
        // reveals the form for it.
        viewModel.checkedId.value?.let { checkedId ->
            displayAndFocusForm()
            requireView().findViewById<MaterialButtonToggleGroup>(R.id.toggle_buttons).check(checkedId)
        }
    }

    private fun initializeComment(viewModel: BugFixConfirmationViewModel) {
        requireView().findViewById<TextInputEditText>(R.id.confirmation_comment).apply {
            // Cleared before the text-change listener is attached at the end of this method, so
            // this reset does not reach the view model.
            setText("")
        }

        // Swaps the hint under the comment field between the required and optional strings.
        viewModel.commentRequired.observe(viewLifecycleOwner, Observer { isCommentRequired ->
            if (isCommentRequired) {
                requireView().findViewById<TextView>(R.id.confirmation_comment_info).apply {
                    text = this@RunningBugFixConfirmationFragment.resources.getString(R.string.confirmation_form_comment_required_info)
                }
            } else {
                requireView().findViewById<TextView>(R.id.confirmation_comment_info).apply {
                    text = this@RunningBugFixConfirmationFragment.resources.getString(R.string.confirmation_form_comment_optional_info)
                }
            }
        })

        requireView().findViewById<TextInputEditText>(R.id.confirmation_comment).textChangedListener(
            init = RunningBugFixConfirmationFragmentInitializeCommentClosure(this, viewModel)
        )
    }

    /**
     * Runs only when both context and testerAPI are present; otherwise the picker and attachment
     * list stay unwired.
     */
    private fun initializeAttachmentUpload(viewModel: BugFixConfirmationViewModel) {
        context?.let { _ ->
            testerAPI?.let { _ ->
                requireView().findViewById<FrameLayout>(R.id.file_selector).apply {
                    // Request code 1 is the same code onActivityResult requires before reading
                    // picked files.
                    FileSelector.init(this, this@RunningBugFixConfirmationFragment, 1)
                }

                selectedAttachmentAdapter = BugFixConfirmationSelectedAttachmentAdapter(activity as BugFixConfirmationDetailsActivity, viewModel)

                requireView().findViewById<RecyclerView>(R.id.confirmation_form_attachment_list)
                    .adapter = selectedAttachmentAdapter

                requireView().findViewById<RecyclerView>(R.id.confirmation_form_attachment_list)
                    .layoutManager = LinearLayoutManager(context)

                // Nested scrolling is off so the list moves with the outer scroll view.
                requireView().findViewById<RecyclerView>(R.id.confirmation_form_attachment_list).isNestedScrollingEnabled = false

                viewModel.selectedAttachments.observe(viewLifecycleOwner, RunningBugFixConfirmationFragmentInitializeAttachmentUploadClosure(this, viewModel))
            }
        }
    }

    /**
     * Applies the current requiredFieldsPresent value at once, then follows later changes; null
     * values leave the button as it is.
     */
    private fun initializeSubmitButton(viewModel: BugFixConfirmationViewModel) {
        viewModel.requiredFieldsPresent.value?.let {
            requireView().findViewById<MaterialButton>(R.id.confirmation_form_submit_button).apply {
                isEnabled = it
            }
        }

        viewModel.requiredFieldsPresent.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                requireView().findViewById<MaterialButton>(R.id.confirmation_form_submit_button).apply {
                    isEnabled = it
                }
            }
        })

        requireView().findViewById<MaterialButton>(R.id.confirmation_form_submit_button).apply {
            setOnClickListener {
                // The button is disabled and the loader shown before the request starts, so a
                // second tap cannot send the same completion again.
                isEnabled = false
                requireView().findViewById<RelativeLayout>(R.id.confirmation_form_submit_loader).apply {
                    visibility = VISIBLE
                }
                submitExecution()
            }
        }
    }

    /**
     * The early return means the reveal and the scroll happen only the first time the form becomes
     * visible.
     */
    private fun displayAndFocusForm() {
        if (requireView().findViewById<RelativeLayout>(R.id.confirmation_form_container).visibility == VISIBLE) {
            return
        }

        requireView().findViewById<RelativeLayout>(R.id.confirmation_form_container).apply {
            visibility = VISIBLE
            // Posted so the scroll runs after the next layout pass, when the container's top
            // position reflects its new visibility.
            requireView().findViewById<NestedScrollView>(R.id.running_bug_fix_confirmation_detail).post {
                requireView().findViewById<NestedScrollView>(R.id.running_bug_fix_confirmation_detail).smoothScrollTo(0, requireView().findViewById<RelativeLayout>(R.id.confirmation_form_container).top)
            }
        }
    }

    /**
     * Picks the severity icon by building a drawable name from the lowercased severity, e.g.
     * "Critical" becomes "ic_critical"; severity must be non-null or the !! throws.
     */
    private fun renderBug(bug: BugLegacy) {
        context?.let { context ->
            val resourceId = resources.getIdentifier(
                "ic_${bug.severity!!.toLowerCase()}",
                "drawable",
                context.packageName
            )

            requireView().findViewById<ImageView>(R.id.bug_detail_severity)
                .setImageResource(resourceId)

            requireView().findViewById<TextView>(R.id.bug_title).text = bug.title

            requireView().findViewById<TextView>(R.id.bug_severity_and_app_type).text =
                "${bug.severity} - ${bug.productAppType}"

            requireView().findViewById<TextView>(R.id.running_bug_description).text = bug.actualResult

            requireView().findViewById<TextView>(R.id.bug_detail_expected_result).text = bug.expectedResult

            renderAttachments(bug.bugAttachments)

            bug.steps?.let {
                // The cast throws ClassCastException if steps is a List that is not an ArrayList.
                renderBugSteps(it as ArrayList<String>)
            }
        }
    }

    /**
     * Inflates one row per step through the adapter's getView and appends it to the LinearLayout;
     * existing children are not removed, so each call adds rows.
     */
    private fun renderBugSteps(steps: ArrayList<String>) {
        val adapter = BugStepAdapter(context!!, steps)

        steps.forEachIndexed { index, _ ->
            val listItem = adapter.getView(index, null, requireView().findViewById(R.id.bug_detail_steps))
            requireView().findViewById<LinearLayout>(R.id.bug_detail_steps).addView(listItem)
        }

        requireView().findViewById<LinearLayout>(R.id.bug_detail_steps).requestLayout()
    }

    /**
     * Does nothing for a null list or a detached fragment; otherwise the carousel gets one page
     * per attachment, and tapping a page opens or downloads that attachment.
     */
    private fun renderAttachments(attachments: ArrayList<BugAttachment>?) {
        if (attachments != null && context != null) {
            //Attachments
            val imageListener = RunningBugFixConfirmationFragmentRenderAttachmentsImageListenerClosure(attachments)
            val imageClickListener = ImageClickListener { position ->
                val attachmentItem = attachments[position]
                val intent = Intent(Intent.ACTION_VIEW)
                val attachmentUri: Uri = Uri.parse(attachmentItem.url)

                // The MIME type follows fileType; any other value leaves the intent with neither
                // data nor type.
                when (attachmentItem.fileType) {
                    "image" -> intent.setDataAndType(attachmentUri, "image/*")
                    "video" -> intent.setDataAndType(attachmentUri, "video/*")
                    "other" -> {
                        // The type is taken from the URL's extension, e.g. ".../report.pdf" gives
                        // "pdf" and then "application/pdf"; an unknown extension yields a null
                        // type.
                        val fileExtension = MimeTypeMap.getFileExtensionFromUrl(attachmentItem.url)
                        val mimeTypeMap = MimeTypeMap.getSingleton()
                        intent.setDataAndType(attachmentUri, mimeTypeMap.getMimeTypeFromExtension(fileExtension))
                    }
                }

                // When no installed app can handle the view intent, the catch block downloads the
                // file instead.
                try {
                    startActivity(intent)
                } catch (exception: ActivityNotFoundException) {
                    val urlString = attachmentItem.url!!
                    val request = DownloadManager.Request(attachmentUri)

                    val filename = urlString.substring(urlString.lastIndexOf("/") + 1, urlString.length)
                    val toastText = "${resources.getString(R.string.bug_attachment_download)}${filename}"
                    val toast = Toast.makeText(context!!, toastText, Toast.LENGTH_LONG)
                    toast.show()

                    // Saved to the public Downloads folder, with a notification that stays after
                    // the download completes.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    val downloadManager = context!!.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    downloadManager.enqueue(request)
                }
            }

            requireView().findViewById<CarouselView>(R.id.runningCarouselView).apply {
                setImageListener(imageListener)
                setImageClickListener(imageClickListener)
                pageCount = attachments.size
            }
        }
    }

    /**
     * Hides the card and the username, password and access rows first, then re-shows the card plus
     * each row whose value is present, so the card appears if any of them is set or proxy is true.
     */
    private fun renderCustomerTestEnvironment(customerTestEnvironment: CustomerTestEnvironment) {
        requireView().findViewById<GridLayout>(R.id.customer_test_environment_card).apply {
            visibility = GONE
        }
        requireView().findViewById<TextView>(R.id.customer_test_environment_username_title).apply {
            visibility = GONE
        }
        requireView().findViewById<TextView>(R.id.customer_test_environment_username).apply {
            visibility = GONE
        }
        requireView().findViewById<TextView>(R.id.customer_test_environment_password_title).apply {
            visibility = GONE
        }
        requireView().findViewById<TextView>(R.id.customer_test_environment_password).apply {
            visibility = GONE
        }
        requireView().findViewById<TextView>(R.id.customer_test_environment_access_title).apply {
            visibility = GONE
        }
        requireView().findViewById<TextView>(R.id.customer_test_environment_access).apply {
            visibility = GONE
        }

        customerTestEnvironment.url.let {
            // The URL text is written only when non-blank, apart from the card's visibility.
            if (!it.isBlank()) {
                requireView().findViewById<TextView>(R.id.customer_test_environment_url).apply {
                    text = customerTestEnvironment.url
                }
            }
        }

        customerTestEnvironment.username?.let {
            requireView().findViewById<GridLayout>(R.id.customer_test_environment_card)
                .apply { visibility = VISIBLE }
            requireView().findViewById<TextView>(R.id.customer_test_environment_username_title)
                .apply { visibility = VISIBLE }
            requireView().findViewById<TextView>(R.id.customer_test_environment_username)
                .apply { text = it; visibility = VISIBLE }
        }

        customerTestEnvironment.password?.let {
            requireView().findViewById<GridLayout>(R.id.customer_test_environment_card)
                .apply { visibility = VISIBLE }
            requireView().findViewById<TextView>(R.id.customer_test_environment_password_title)
                .apply { visibility = VISIBLE }
            requireView().findViewById<TextView>(R.id.customer_test_environment_password)
                .apply { text = it; visibility = VISIBLE }
        }

        customerTestEnvironment.access?.let {
            requireView().findViewById<GridLayout>(R.id.customer_test_environment_card)
                .apply { visibility = VISIBLE }
            requireView().findViewById<TextView>(R.id.customer_test_environment_access_title)
                .apply { visibility = VISIBLE }
            requireView().findViewById<TextView>(R.id.customer_test_environment_access)
                .apply { text = it; visibility = VISIBLE }
        }

        customerTestEnvironment.proxy?.let {
            if (it) {
                requireView().findViewById<GridLayout>(R.id.customer_test_environment_card)
                    .apply { visibility = VISIBLE }
                requireView().findViewById<TextView>(R.id.customer_test_environment_proxy_title)
                    .apply { visibility = VISIBLE }
                requireView().findViewById<TextView>(R.id.customer_test_environment_proxy)
                    .apply { visibility = VISIBLE }
            }
        }
    }

    /**
     * Cancels any running timer first so only one counts at a time; remaining is expireAt minus
     * now in milliseconds, e.g. expireAt 90,000 ms ahead gives a timer over 90,000 ms with a 1000
     * ms tick.
     */
    private fun startCountDownTimer() {
        stopCountDownTimer()

        viewModel?.bugFixConfirmation?.value?.let { bugFixConfirmation ->
            val remaining = bugFixConfirmation.runningExecution?.expireAt?.minus(System.currentTimeMillis())
            if (remaining != null) {
                countDownTimer = RunningBugFixConfirmationFragmentCountDownTimer(remaining, remaining, 1000, this)

                // An execution already past its expiry is expired at once and the timer is never
                // started.
                if (remaining <= 0) {
                    expireExecution()
                } else {
                    countDownTimer!!.start()
                }
            }
        }
    }

    private fun stopCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
        }
    }

    /**
     * Clears runningExecution on the current value in place, then posts the same object back,
     * because mutating it alone would not notify observers; postValue may be called from any
     * thread.
     */
    internal fun expireExecution() {
        viewModel?. let { viewModel ->
            val liveData = viewModel.bugFixConfirmation

            liveData.value?. let {
                it.runningExecution = null
            }

            liveData.postValue(liveData.value)
        }
    }

    override fun onStart() {
        super.onStart()
        // The countdown runs only while the fragment is started; onStop cancels it, and the next
        // onStart recomputes the remaining time from expireAt.
        startCountDownTimer()
    }

    override fun onStop() {
        super.onStop()
        stopCountDownTimer()
    }

    /**
     * Accepts only request code 1 with RESULT_OK; the file paths come from Matisse, and nulls are
     * dropped.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        viewModel?. let { viewModel ->
            if (requestCode != 1 || resultCode != Activity.RESULT_OK) {
                return
            }

            val currentAttachments = viewModel.selectedAttachments.value
            val updatedAttachments = Matisse.obtainPathResult(data)
                .filterNotNull()
                .map { SelectedAttachment(filePath = it) }

            // union keeps the existing entries first and drops picks equal to ones already
            // selected, e.g. [a, b] with [b, c] gives [a, b, c]; if selectedAttachments holds
            // null, the picked files are discarded.
            if (currentAttachments != null) {
                viewModel.selectedAttachments
                    .postValue(currentAttachments.union(updatedAttachments).toCollection(ArrayList()))
            }
        }
    }

    /**
     * Sends only attachments that already have a reportAttachmentId, e.g. three selected with one
     * lacking an id sends two ids; the call is made only when a running execution id and a status
     * event exist, and a null selectedDevice makes the !! throw.
     */
    private fun submitExecution() {
        if (testerAPI == null) return

        val onSuccess = RunningBugFixConfirmationFragmentSubmitExecutionOnSuccessClosure(this)
        val onError = RunningBugFixConfirmationFragmentSubmitExecutionOnErrorClosure(this)

        viewModel?. let { viewModel ->
            val attachmentIds = viewModel
                .selectedAttachments.value
                ?.mapNotNull { it.reportAttachmentId }
                ?.toCollection(ArrayList())
                ?: ArrayList<Int>()

            viewModel.bugFixConfirmation.value?.runningExecution?.id?.let {
                viewModel.statusEvent?.let { statusEvent ->
                    testerAPI!!.completeBugFixConfirmationExecution(
                        onSuccess,
                        onError,
                        it,
                        statusEvent,
                        viewModel.comment,
                        viewModel.selectedDevice.value!!,
                        attachmentIds)
                }
            }
        }
    }
}
