/*
 * Shows one bug fix confirmation, loaded by the id passed in the launching intent, and switches
 * between a running and a pending fragment based on the loaded data. onCreate gives both fragments
 * this activity's view model and API client before the load starts. An observer on the view
 * model's bugFixConfirmation then decides which fragment to show. Fragments can call back into the
 * activity to cancel the running execution, upload attachments, or toggle the loading overlay and
 * the error panel. On finish, shouldRefresh is returned to the caller as the activity result.
 */
package io.test.android.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.github.kittinunf.fuel.core.FuelError
import com.google.firebase.analytics.FirebaseAnalytics
import io.test.android.R
import io.test.android.UserPreferences
import io.test.android.api.TesterAPI
import io.test.android.confirmations.BugFixConfirmationsActivity
import io.test.android.data.Constants
import io.test.android.model.BugFixConfirmationExecutionLegacy
import io.test.android.model.BugFixConfirmationLegacy
import io.test.android.model.BugLegacy
import io.test.android.model.CustomerTestEnvironment
import io.test.android.model.SelectedAttachment
import io.test.android.ui.fragment.PendingBugFixConfirmationFragment
import io.test.android.ui.fragment.RunningBugFixConfirmationFragment
import io.test.android.ui.helper.Navigation
import io.test.android.viewmodel.BugFixConfirmationViewModel
import org.json.JSONObject
import org.koin.android.ext.android.inject

class BugFixConfirmationDetailsActivity : AppCompatActivity() {
    lateinit var viewModel: BugFixConfirmationViewModel
    /**
     * Sent back under BugFixConfirmationsActivity.SHOULD_REFRESH in finish; if nothing sets it,
     * the caller receives false.
     */
    var shouldRefresh = false
    /**
     * Bundle.getInt yields 0 when the key is absent, so this is null only when the intent has no
     * extras at all; loadBugFixConfirmation force-unwraps it and throws in that case.
     */
    private var bugFixConfirmationId: Int? = null
    private lateinit var testerAPI: TesterAPI

    /**
     * Each fragment is created once per activity and reused, so every switch replaces the
     * container with one of these same two instances.
     */
    private val runningFragment = RunningBugFixConfirmationFragment()
    private val pendingFragment = PendingBugFixConfirmationFragment()

    private val firebaseAnalytics: FirebaseAnalytics by inject()
    private val userPreferences: UserPreferences by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bug_fix_confirmation_details)

        testerAPI = TesterAPI(applicationContext)

        this.bugFixConfirmationId = intent.extras?.getInt("bugFixConfirmationId")
        this.viewModel = BugFixConfirmationViewModel()
        // The shared view model and API client are assigned before any fragment transaction, so
        // both are set by the time a fragment attaches.
        this.runningFragment.viewModel = this.viewModel
        this.runningFragment.testerAPI = this.testerAPI
        this.pendingFragment.viewModel = this.viewModel
        this.pendingFragment.testerAPI = this.testerAPI

        // Null values are ignored and leave the current fragment in place. The running fragment is
        // shown only when a running execution exists with status exactly "running"; an execution
        // with status "cancelled", or no execution, shows the pending fragment.
        val bugFixConfirmationObserver = Observer<BugFixConfirmationLegacy> { bugFixConfirmation ->
            if (bugFixConfirmation != null) {
                val runningExecution = bugFixConfirmation.runningExecution
                if (runningExecution != null && runningExecution.status == "running") {
                    this.loadFragment(this.runningFragment)
                } else {
                    this.loadFragment(this.pendingFragment)
                }
            }
        }

        // The observer is tied to this activity's lifecycle and is registered before the request
        // starts.
        this.viewModel.bugFixConfirmation.observe(this, bugFixConfirmationObserver)
        this.loadBugFixConfirmation()
        Navigation.buildDrawer(this, null)
    }

    override fun onStart() {
        super.onStart()

        val bundle = Bundle()
        // On the first start the request is usually still in flight, so the bug id is null and the
        // parameter is stored as null.
        bundle.putString(Constants.EVENT_PARAM_BUG_ID, this.viewModel.bugFixConfirmation.value?.bug?.id?.toString())
        bundle.putString(Constants.EVENT_PARAM_TESTER_ID, this.userPreferences.userID.toString())
        this.firebaseAnalytics.logEvent(Constants.EVENT_CONFIRMATIONS_BUG_ACCESSED, bundle)
    }

    override fun onResume() {
        // Re-post the current value so observers render it again
        this.viewModel.bugFixConfirmation.postValue(this.viewModel.bugFixConfirmation.value)
        super.onResume()
    }

    /**
     * Every exit, including back navigation, reports RESULT_OK; the caller reads the refresh flag
     * to decide what to do.
     */
    override fun finish() {
        val intent = Intent()
        intent.putExtra(BugFixConfirmationsActivity.SHOULD_REFRESH, this.shouldRefresh)
        this.setResult(Activity.RESULT_OK, intent)
        super.finish()
    }

    /**
     * A status code of -1 means no server response and shows the offline icon with a fixed network
     * message. Any other code shows the server's message, which may be null and leave the text
     * empty. The panel stays visible until loadFragment hides it.
     */
    fun displayServerError(statusCode: Int, errorMessage: String?) {
        val issueContainer = this.findViewById<ConstraintLayout>(R.id.general_issue_container)
        issueContainer.visibility = View.VISIBLE

        if (statusCode == -1) {
            this.findViewById<AppCompatImageView>(R.id.general_issue_icon)
                .setImageDrawable(this.getDrawable(R.drawable.ic_offline))
            val text = this.findViewById<TextView>(R.id.empty_list_alert)
            text.text = this.getString(R.string.network_issue)
        } else {
            this.findViewById<AppCompatImageView>(R.id.general_issue_icon)
                .setImageDrawable(this.getDrawable(R.drawable.ic_cloud_error))
            val text = this.findViewById<TextView>(R.id.empty_list_alert)
            text.text = errorMessage
        }
    }

    private fun loadBugFixConfirmation() {
        val onSuccess = BugFixConfirmationDetailsActivityLoadBugFixConfirmationOnSuccessClosure(this)
        val onError = BugFixConfirmationDetailsActivityLoadBugFixConfirmationOnErrorClosure(this)
        this.testerAPI.bugFixConfirmation(onSuccess, onError, this.bugFixConfirmationId!!)
    }

    fun cancelExecution() {
        val onSuccess = BugFixConfirmationDetailsActivityCancelExecutionOnSuccessClosure(this)
        val onError = { error: FuelError ->
            val errorMessage = if (error.response.statusCode == -1) {
                this.getString(R.string.network_issue)
            } else {
                error.localizedMessage
            }

            this.runOnUiThread {
                val viewLoading: RelativeLayout = this.findViewById(R.id.view_loading)
                viewLoading.visibility = View.GONE
                Toast.makeText(this.applicationContext, errorMessage, Toast.LENGTH_LONG).show()
            }
        }

        // The request is sent only when a running execution with an id exists and is not already
        // "cancelled"; otherwise the method does nothing and changes no views.
        val executionId = this.viewModel.bugFixConfirmation.value?.runningExecution?.id
        val execution = this.viewModel.bugFixConfirmation.value?.runningExecution
        if (execution != null && executionId != null && execution.status != "cancelled") {
            this.testerAPI.cancelBugFixConfirmationExecution(onSuccess, onError, executionId)
        }
    }

    fun uploadAttachment(attachment: SelectedAttachment) {
        // The flags are reset before the size check so a retry starts from a clean state.
        attachment.uploading = true
        attachment.hasError = false

        attachment.stopUploadIfFileTooBig()

        // Re-posts the same list so observers redraw attachment states after a callback updates
        // this attachment; postValue may be called from a background thread.
        val refreshViewModel = {
            val selectedAttachments = this.viewModel.selectedAttachments.value
            this.viewModel.selectedAttachments.postValue(selectedAttachments)
        }

        val onSuccess = BugFixConfirmationDetailsActivityUploadAttachmentOnSuccessClosure(attachment, refreshViewModel)
        val onError = BugFixConfirmationDetailsActivityUploadAttachmentOnErrorClosure(attachment, refreshViewModel)

        // uploading is read again after stopUploadIfFileTooBig, so the request goes out only if
        // that call left the flag true.
        if (attachment.uploading) {
            this.testerAPI.createReportAttachment(onSuccess, onError, attachment.filePath)
        }
    }

    /**
     * Hiding the error panel here means showing any fragment also clears an earlier load error;
     * replace removes whichever fragment was shown before.
     */
    private fun loadFragment(fragment: Fragment) {
        val issueContainer = this.findViewById<ConstraintLayout>(R.id.general_issue_container)
        issueContainer.visibility = View.GONE
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.frameLayout, fragment)
        transaction.commit()
    }

    fun stopLoadingScreen() {
        val viewLoading: RelativeLayout = this.findViewById(R.id.view_loading)
        viewLoading.visibility = View.GONE
    }

    fun startLoadingScreen() {
        val viewLoading: RelativeLayout = this.findViewById(R.id.view_loading)
        viewLoading.visibility = View.VISIBLE
    }

    /**
     * Any touch while a view has focus hides the soft keyboard, then the event is dispatched as
     * usual so the touch still reaches its target.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        val v = this.currentFocus
        if (v != null) {
            val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * id, type and status are read with getInt or getString, which throw JSONException when the
     * key is missing. Nested objects are parsed only when their key is present and not JSON null,
     * and are otherwise left at the entity's defaults.
     */
    fun fromJSONObject(bugFixConfirmation: JSONObject): BugFixConfirmationLegacy {
        val bugFixConfirmationEntity = BugFixConfirmationLegacy()
        bugFixConfirmationEntity.id = bugFixConfirmation.getInt("id")
        bugFixConfirmationEntity.type = bugFixConfirmation.getString("type")
        bugFixConfirmationEntity.status = bugFixConfirmation.getString("status")

        // Unlike the nested objects below, this checks only that the key exists, not that its
        // value is non-null.
        if (bugFixConfirmation.has("additional_requirement")) {
            val additionalRequirement = bugFixConfirmation.optString("additional_requirement")
            bugFixConfirmationEntity.additionalRequirement = additionalRequirement
        }

        if (bugFixConfirmation.has("customer_test_environment") && !bugFixConfirmation.isNull("customer_test_environment")) {
            val customerTestEnvironment =
                bugFixConfirmation.getJSONObject("customer_test_environment")
            bugFixConfirmationEntity.customerTestEnvironment =
                CustomerTestEnvironment.fromJSONObject(customerTestEnvironment)
        }

        if (bugFixConfirmation.has("bug") && !bugFixConfirmation.isNull("bug")) {
            val bug = bugFixConfirmation.getJSONObject("bug")
            bugFixConfirmationEntity.bug =
                BugLegacy.fromJSONObject(bug)
        }

        if (bugFixConfirmation.has("running_bug_fix_confirmation_execution") && !bugFixConfirmation.isNull(
                "running_bug_fix_confirmation_execution"
            )
        ) {
            val runningExecution =
                bugFixConfirmation.getJSONObject("running_bug_fix_confirmation_execution")
            bugFixConfirmationEntity.runningExecution =
                BugFixConfirmationExecutionLegacy.fromJSONObject(
                    runningExecution
                )
        }

        return bugFixConfirmationEntity
    }
}
