/*
 * Shows the reproduction form for one bug: it loads the bug's device requirements into a radio
 * group, lets the tester pick whether the bug reproduced, attach files and submit the result. Form
 * state lives in BugReproductionFormViewModel. It is restored from the "bugReproductionFormInputs"
 * preferences on creation, written back whenever the reproduce choice, device or attachment list
 * changes, and cleared after a successful submission or when the attempt expires. A CountDownTimer
 * built from the "expireAt" extra returns the tester to ReproductionsActivity once time runs out.
 * While a submission is in flight, the form is hidden and the loader is shown, and that loader's
 * visibility is what onBackPressed checks to block leaving.
 */
package io.test.android.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.json.FuelJson
import com.google.firebase.analytics.FirebaseAnalytics
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import io.test.android.R
import io.test.android.UserPreferences
import io.test.android.api.TesterAPI
import io.test.android.data.Constants
import io.test.android.model.SelectedAttachment
import io.test.android.reproductions.ReproductionsActivity
import io.test.android.ui.adapter.SelectedAttachmentAdapter
import io.test.android.util.DateTimeHelper
import io.test.android.viewmodel.BugReproductionFormViewModel
import kotlinx.android.synthetic.main.activity_bug_reproduction_form.*
import org.jetbrains.anko.sdk27.coroutines.onCheckedChange
import org.json.JSONArray
import org.json.JSONObject
import org.koin.android.ext.android.inject

/**
 * The Koin-injected fields are resolved lazily on first access. Every other lateinit field is
 * assigned in onCreate, so none of them may be touched before onCreate runs.
 */
class BugReproductionFormActivity : AppCompatActivity() {
    internal val firebaseAnalytics by inject<FirebaseAnalytics>()
    internal val userPreferences by inject<UserPreferences>()

    lateinit var testerAPI: TesterAPI

    private var bugId: Int? = null

    private lateinit var selectedAttachmentAdapter: SelectedAttachmentAdapter

    private var menuView: Menu? = null

    lateinit var countDownTimer: CountDownTimer

    lateinit var bugReproductionFormInputs: SharedPreferences

    internal val REQUEST_CODE_CHOOSE = 1

    lateinit var viewModel: BugReproductionFormViewModel

    /**
     * Maps each generated radio button view id to its device details: "device_configuration_id",
     * plus "browser_id" for web bugs. The render methods fill it, the checked-change listener
     * reads it, and getDeviceRadioButtonId uses it to find the button to re-check from restored
     * state.
     */
    private var radioButtons = HashMap<Int, HashMap<String, Int>>()

    /**
     * The factory ignores the requested class and returns whatever f builds, cast unchecked. It is
     * only correct when f produces the exact view model type that is requested from the provider.
     */
    @Suppress("UNCHECKED_CAST")
    protected inline fun <VM : ViewModel> viewModelFactory(crossinline f: () -> VM): ViewModelProvider.Factory =
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(aClass: Class<T>): T = f() as T
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(io.test.android.R.layout.activity_bug_reproduction_form)

        initializeNavigationBar()

        testerAPI = TesterAPI(applicationContext)

        // bugId is null only when the intent has no extras at all. If extras exist but have no
        // "bugId" key, getInt returns 0.
        bugId = intent.extras?.getInt("bugId")

        bugReproductionFormInputs = applicationContext.getSharedPreferences("bugReproductionFormInputs", Context.MODE_PRIVATE)

        val canReproduce = intent?.extras?.getBoolean("canReproduce", true)

        // The factory lambda runs only when no view model exists yet for this activity. After a
        // configuration change, the existing instance and its LiveData are reused.
        viewModel = ViewModelProviders.of(
            this,
            viewModelFactory { BugReproductionFormViewModel(bugId!!, canReproduce!!) }
        ).get(BugReproductionFormViewModel::class.java)

        // This must run before the observers below are attached, so the restored values reach them
        // and drive the initial view, device selection and save-button state.
        viewModel.restoreStateFrom(bugReproductionFormInputs)

        if (bugId != null) {
            loadRequirements()

            // Anko's onCheckedChange runs the handler in a coroutine. postValue pushes the
            // selection through the main thread to the selectedDevice observer, which stores it
            // and rechecks the required fields.
            requirementsRadioGroup.onCheckedChange { _, checkedId ->
                val deviceDetails = radioButtons[checkedId]
                viewModel.selectedDevice.postValue(deviceDetails)
            }
        }

        // Each change to the reproduce choice is saved immediately, so the choice survives leaving
        // and re-entering the form.
        viewModel.canReproduce.observe(this, Observer {
            viewModel.storeStateIn(bugReproductionFormInputs)

            toggleCanReproduceView(it)
        })

        canReproduceButton.setOnClickListener {
            onCanReproduceClick()
        }

        canNotReproduceButton.setOnClickListener {
            onCannotReproduceClick()
        }

        initFileSelector()

        selectedAttachmentAdapter = SelectedAttachmentAdapter(this, ArrayList())

        selectedFiles.adapter = selectedAttachmentAdapter

        viewModel.refreshSelectedAttachmentList.observe(this, Observer {
            if (it != null) {
                if (it) {
                    selectedAttachmentAdapter.notifyDataSetChanged()
                }

                if (it) {
                    viewModel.storeStateIn(bugReproductionFormInputs)
                }

                viewModel.setRequiredFieldsPresence()
            }
        })

        // A new attachment list replaces the adapter entirely rather than updating it in place.
        // Row changes within the same list are handled by the refreshSelectedAttachmentList
        // observer above.
        viewModel.selectedAttachments.observe(this, Observer {
            if (it != null) {
                selectedAttachmentAdapter = SelectedAttachmentAdapter(this, it)

                selectedFiles.adapter = selectedAttachmentAdapter

                viewModel.setRequiredFieldsPresence()
            }
        })

        viewModel.selectedDevice.observe(this, Observer {
            if (it != null) {
                viewModel.storeStateIn(bugReproductionFormInputs)

                viewModel.setRequiredFieldsPresence()
            }
        })

        // The save action is hidden until the view model reports that every required field is set.
        viewModel.requiredFieldsPresent.observe(this, Observer {
            val actionBarMenu = navigation_bar.menu

            actionBarMenu.findItem(R.id.action_save)?.setVisible(it!!)
        })

        // This runs last because the timer's expiry path clears stored state and finishes the
        // activity, which needs viewModel to be ready.
        initializeCountDownTimer()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuView = menu

        menuInflater.inflate(R.menu.bug_reproduction_form_menu, menu)

        val actionSubmit: MenuItem = menu.findItem(R.id.action_save)
        // This seeds the initial visibility when the menu is first inflated. Later changes arrive
        // through the requiredFieldsPresent observer.
        actionSubmit.setVisible(viewModel.requiredFieldsPresent.value!!)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_save -> {
                // Swapping the form for the loader also marks the activity as submitting for
                // onBackPressed. handleServerResponseErrors reverses this on failure.
                bugReproductionFormScrollView.visibility = View.GONE

                submitFormLoader.visibility = View.VISIBLE

                item.setVisible(false)

                submitReproduction()
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        val isSubmitting = submitFormLoader.visibility == View.VISIBLE

        if (isSubmitting) {
            // An error message will be shown to inform the request is in progress

            val errorMessage = getString(R.string.reproduction_form_prevent_backpress_notice)

            Toast.makeText(
                applicationContext,
                errorMessage,
                Toast.LENGTH_LONG
            ).show()
        } else {
            // Uploads in progress are stopped and the current inputs are saved, so returning to
            // this bug restores the form instead of starting over.
            viewModel.stopUploadingAttachments()

            viewModel.storeStateIn(bugReproductionFormInputs)

            super.onBackPressed()
        }
    }

    private fun initializeCountDownTimer() {
        val expireAt = intent.extras?.getString("expireAt")

        // timeLeft is in milliseconds, as CountDownTimer expects. For example, an expireAt 90
        // seconds ahead gives 90000, and onFinish fires after about 90 seconds. Ticks are every
        // 1000 ms but do nothing.
        val timeLeft = DateTimeHelper.timeLeftMillis(expireAt!!)

        // 5 minutes
        val timeTotal = 5 * 60 * 1000

        val activity = this

        countDownTimer = object : CountDownTimer(timeLeft, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                val reproductionsIntent = Intent(activity, ReproductionsActivity::class.java)
                // CLEAR_TOP with NEW_TASK brings the list back to the top of its task, dropping
                // this form from the back stack.
                reproductionsIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(reproductionsIntent)

                viewModel.clearStateIn(bugReproductionFormInputs)

                activity.finish()
            }
        }

        // An attempt that is already expired never shows the form. Stored inputs are discarded,
        // the tester is sent back, and a toast explains why.
        if (timeLeft <= 0) {
            val reproductionsIntent =
                Intent(activity, ReproductionsActivity::class.java)
            reproductionsIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(reproductionsIntent)

            viewModel.clearStateIn(bugReproductionFormInputs)

            activity.finish()

            Toast.makeText(
                applicationContext,
                getString(R.string.reproduction_form_attempt_expired),
                Toast.LENGTH_LONG
            ).show()
        } else {
            expireProgress.visibility = View.VISIBLE

            countDownTimer.start()
        }
    }

    private fun initializeNavigationBar() {
        setSupportActionBar(navigation_bar)

        val actionBar = supportActionBar
        val appTitle = getString(R.string.app_name)

        if (actionBar != null) {
            actionBar.title = appTitle
        }

        val actionBarApply = supportActionBar
        if (actionBarApply != null) {
            actionBarApply.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun submitReproduction() {
        // On success the saved inputs are discarded, since this reproduction is finished, and the
        // tester returns to the reproductions list.
        val success: (FuelJson) -> Unit = {
            viewModel.clearStateIn(bugReproductionFormInputs)

            val reproductionsIntent = Intent(this, ReproductionsActivity::class.java)
            reproductionsIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(reproductionsIntent)

            finish()
        }

        val failure: (FuelError) -> Unit = {
            handleServerResponseErrors(it)
        }

        if (bugId != null) {
            val id = requireNotNull(bugId)

            val selectedAttachments = viewModel.selectedAttachments.value

            val reportAttachmentIds = ArrayList<Int>()

            // Only attachments that carry a reportAttachmentId are sent. For example, with three
            // selected files where one has no id, two ids are submitted.
            selectedAttachments?.forEach {
                if (it.reportAttachmentId != null) {
                    reportAttachmentIds.add(requireNotNull(it.reportAttachmentId))
                }
            }

            // Both values are force-unwrapped, so the save action must only be reachable once
            // canReproduce and selectedDevice have values. The requiredFieldsPresent check is what
            // gates that.
            testerAPI.submitReproduction(success, failure, id, viewModel.canReproduce.value!!, viewModel.selectedDevice.value!!, reportAttachmentIds)
        }
    }

    private fun initFileSelector() {
        fileSelector.setOnClickListener {
            // The chosen files come back through onActivityResult with REQUEST_CODE_CHOOSE.
            Matisse.from(this)
                .choose(MimeType.ofAll())
                .forResult(REQUEST_CODE_CHOOSE)
        }
    }

    private fun loadRequirements() {
        // The callback may arrive off the main thread, which is why the view work is wrapped in
        // runOnUiThread.
        val success: (FuelJson) -> Unit = { result ->
            val deviceConfigurations = result.array()

            runOnUiThread {
                // Web bugs list browsers per device configuration
                if (deviceConfigurations.length() > 0 && deviceConfigurations.getJSONObject(0).has("browsers")) {
                    renderBrowsersRadioGroup(deviceConfigurations)
                } else {
                    renderDevicesRadioGroup(deviceConfigurations)
                }
                // This runs after the buttons exist, so the restored device can be matched to one
                // of the freshly generated ids.
                viewModel.getDeviceRadioButtonId(radioButtons)?.let { requirementsRadioGroup.check(it) }
            }
        }

        val error: (FuelError) -> Unit = {
            runOnUiThread {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.network_issue),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        testerAPI.bugReproductionRequirements(bugId!!, success, error)
    }

    internal fun renderBrowsersRadioGroup(deviceConfigurations: JSONArray) {
        // One button is added per configuration-and-browser pair. For example, two configurations
        // with three browsers each give six buttons, labelled "<device name> - <browser name>".
        for (i in 0 until deviceConfigurations.length()) {
            val deviceConfiguration = deviceConfigurations.getJSONObject(i)

            val browsers = deviceConfiguration.getJSONArray("browsers")

            for (j in 0 until browsers.length()) {
                val browser = browsers.getJSONObject(j)

                val radioButton = AppCompatRadioButton(this)

                radioButton.text = "${getDeviceName(deviceConfiguration)} - ${browser.getString("name")}"

                radioButton.setTextColor(Color.BLACK)

                val deviceDetails = HashMap<String, Int>()

                deviceDetails["device_configuration_id"] = deviceConfiguration.getInt("id")

                deviceDetails["browser_id"] = browser.getInt("id")

                // Ids are generated at runtime, so they differ on each render. The radioButtons
                // map is the only link from a button back to its server ids.
                radioButton.id = View.generateViewId()

                radioButtons[radioButton.id] = deviceDetails

                requirementsRadioGroup.addView(radioButton)
            }
        }
    }

    /**
     * One button is added per configuration. Its details carry only "device_configuration_id",
     * with no "browser_id".
     */
    internal fun renderDevicesRadioGroup(deviceConfigurations: JSONArray) {
        for (i in 0 until deviceConfigurations.length()) {
            val deviceConfiguration = deviceConfigurations.getJSONObject(i)

            val radioButton = AppCompatRadioButton(this)

            radioButton.text = getDeviceName(deviceConfiguration)

            radioButton.setTextColor(Color.BLACK)

            val deviceDetails = HashMap<String, Int>()

            deviceDetails["device_configuration_id"] = deviceConfiguration.getInt("id")

            radioButton.id = View.generateViewId()

            radioButtons[radioButton.id] = deviceDetails

            requirementsRadioGroup.addView(radioButton)
        }
    }

    private fun getDeviceName(deviceConfiguration: JSONObject): String {
        val device = deviceConfiguration.getJSONObject("device")

        val vendor = device.getJSONObject("vendor").getString("name")

        val os = device.getJSONObject("operating_system").getString("name")

        val osVersion = deviceConfiguration.getJSONObject("operating_system_version").getString("name")

        // A device in the "Computers" category drops vendor and model. For example, vendor "V",
        // name "N", OS "Android" and version "10" give "V N | Android 10", whereas a computer
        // gives "Desktop | <os> <version>".
        return if (device.getJSONObject("category").getString("name") == "Computers") {
            "Desktop | $os $osVersion"
        } else {
            val name = device.getString("name")

            "$vendor $name | $os $osVersion"
        }
    }

    /**
     * A null value leaves both sections as they are. Otherwise exactly one of the two sections is
     * shown.
     */
    private fun toggleCanReproduceView(visible: Boolean?) {
        if (visible == null) {
            return
        }

        if (visible) {
            canReproduce.visibility = View.VISIBLE
            canNotReproduce.visibility = View.GONE
        } else {
            canReproduce.visibility = View.GONE
            canNotReproduce.visibility = View.VISIBLE
        }
    }

    fun onCanReproduceClick() {
        // postValue hands the change to the canReproduce observer, which stores the state and
        // switches the visible section.
        viewModel.canReproduce.postValue(true)
    }

    fun onCannotReproduceClick() {
        viewModel.canReproduce.postValue(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled picks and results from other request codes are ignored.
        if ((requestCode == REQUEST_CODE_CHOOSE) && (resultCode == Activity.RESULT_OK)) {
            val selectedAttachments = viewModel.selectedAttachments.value
            val selectedAttachmentList = Matisse.obtainPathResult(data)

            val newSelectedAttachments = ArrayList(selectedAttachmentList)
                .filterNotNull()
                .map {
                    SelectedAttachment(
                        filePath = it
                    )
                }

            // union keeps the existing attachments first and appends only new entries that are not
            // equal to one already present, then copies the result into an ArrayList.
            selectedAttachments?.let {
                // Prevent duplicated attachments
                viewModel.selectedAttachments.postValue(it.union(newSelectedAttachments).toCollection(ArrayList()))
            }
            // Every newly picked file starts uploading right away. The upload works with the view
            // model, which is where the attachment's reportAttachmentId comes from.
            newSelectedAttachments.forEach { it.upload(testerAPI, viewModel) }
        }
    }

    override fun onDestroy() {
        // Cancelling here stops onFinish from starting ReproductionsActivity and clearing state
        // after this activity is gone.
        countDownTimer.cancel()

        super.onDestroy()
    }

    private var inForeground = true

    override fun onPause() {
        inForeground = false

        super.onPause()
    }

    override fun onResume() {
        inForeground = true

        super.onResume()
    }

    // Restores the form and shows the failure reason after a rejected submission
    internal fun handleServerResponseErrors(error: FuelError) {
        // Fuel reports -1 when no HTTP response was received, so that case is shown as a network
        // problem and is not logged.
        val errorMessage = if (error.response.statusCode == -1) {
            getString(R.string.network_issue)
        } else {
            val params = Bundle().apply {
                // The raw response body, decoded as UTF-8, is logged to analytics alongside the
                // failure event.
                putString(Constants.EVENT_ERROR, error.response.data.toString(Charsets.UTF_8))
            }

            firebaseAnalytics.logEvent("FailedToSubmitReproduction", params)

            // If the body is not a JSON object or has no "error" key, the message falls back to
            // the exception's localized message.
            runCatching { FuelJson(String(error.response.data)).obj().getString("error") }
                .getOrElse { error.localizedMessage }
        }

        runOnUiThread {
            bugReproductionFormScrollView.visibility = View.VISIBLE
            submitFormLoader.visibility = View.GONE

            // menuView is set in onCreateOptionsMenu, so the menu must already have been created
            // by the time a submission fails.
            menuView!!.findItem(R.id.action_save).setVisible(true)

            Toast.makeText(
                applicationContext,
                errorMessage,
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
