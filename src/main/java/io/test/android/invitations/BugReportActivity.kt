/*
 * Shows one bug report, looked up by the id in the launching intent, and opens its attachments,
 * devices and details on demand. onCreate registers observers on the view model before it asks for
 * the report, so the bugReport and error streams both have a receiver when a result arrives. A
 * report hides the spinner and passes the data to displayBugReport, which fills the screen, builds
 * the attachment carousel and wires two buttons that each open a dialog. An error only hides the
 * spinner and shows a toast. Each loaded report also logs one analytics event.
 */
package io.test.android.invitations

import android.app.Dialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import com.synnapps.carouselview.ImageClickListener
import com.synnapps.carouselview.ImageListener
import io.test.android.R
import io.test.android.UserPreferences
import io.test.android.data.Constants
import io.test.android.data.model.BugReport
import io.test.android.data.model.BugReportAttachment
import io.test.android.data.model.ReportedDevice
import io.test.android.getBugTypeIcon
import io.test.android.getSeverityIcon
import io.test.android.invitations.adapter.ReportedDevicesAdapter
import io.test.android.invitations.adapter.StepsAdapter
import io.test.android.invitations.adapter.getDrawable
import io.test.android.invitations.viewmodel.BugReportViewModel
import io.test.android.util.DateTimeHelper
import java.util.Locale
import kotlinx.android.synthetic.main.activity_bug_report.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Owns the whole screen and its dialogs. bugId is the only mutable state and is set once in
 * onCreate.
 */
class BugReportActivity : AppCompatActivity() {

    /**
     * Resolved through Koin and bound to this activity's lifecycle, so its LiveData values are
     * observed with this activity as owner.
     */
    private val viewModel: BugReportViewModel by viewModel()
    private val firebaseAnalytics: FirebaseAnalytics by inject()
    private val userPreferences: UserPreferences by inject()

    /**
     * Kept after onCreate so logEvent can attach the same id to the analytics event.
     */
    private var bugId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bug_report)

        findViewById<AppCompatImageButton>(R.id.button_back).setOnClickListener { onBackPressed() }

        // Observers are registered before the request is made so the response always has a handler
        // on this lifecycle.
        observeData()
        // With no extras the result is null and nothing is fetched. Extras that lack the key give
        // 0, which is then requested as an id.
        bugId = this.intent.extras?.getInt(Constants.EXTRA_BUG_ID)
        fetchData(bugId)
    }

    /**
     * A null id leaves the layout in its initial state with no spinner and no request. Otherwise
     * the content is hidden and the spinner shown until one of the observers fires.
     */
    private fun fetchData(bugId: Int?) {
        if (bugId == null) {
            return
        }
        content_layout.visibility = View.GONE
        progress.visibility = View.VISIBLE

        viewModel.getBugReport(bugId)
    }

    private fun observeData() {
        // A successful load reveals the content and both buttons, which stay hidden until then
        // because their click handlers need the loaded report.
        viewModel.bugReport.observe(this) { reportResponse ->
            progress.visibility = View.GONE
            content_layout.visibility = View.VISIBLE
            info_button.visibility = View.VISIBLE
            devices_button.visibility = View.VISIBLE
            displayBugReport(reportResponse)
        }
        // On failure the content stays hidden, because fetchData hid it, and only the message is
        // shown.
        viewModel.error.observe(this) { error ->
            progress.visibility = View.GONE
            displayServerIssue(error)
        }
    }

    /**
     * Fills the screen from one report and rebinds both button handlers to it, so each dialog
     * shows the most recently delivered report.
     */
    private fun displayBugReport(bugResponse: BugReport) {
        // Set the title
        findViewById<TextView>(R.id.report_title).text = bugResponse.title

        // Set severity
        val severityIcon = getSeverityIcon(bugResponse.severity)
        // getSeverityIcon returns a pair: the second value is a colour string for the tint, and
        // the first is appended to "ic_" to look up the drawable by name.
        icon?.imageTintList = ColorStateList.valueOf(Color.parseColor(severityIcon.second))
        icon?.setImageDrawable(getDrawable(this, "ic_${severityIcon.first}"))

        // Show attachments into a carousel
        displayAttachments(bugResponse.attachments)

        url.text = bugResponse.location

        // Only the key "suggestion" selects the usability layout. Any other key, or a null
        // bugType, falls through to the actual, expected and steps fields.
        if(bugResponse.bugType?.key == "suggestion") {
            standard_fields.visibility = View.GONE
            usability_fields.visibility = View.VISIBLE
            suggestion.text = bugResponse.suggestion
        } else {
            standard_fields.visibility = View.VISIBLE
            usability_fields.visibility = View.GONE

            // Actual result
            actual.text = bugResponse.actualResult

            // Expected result
            expected.text = bugResponse.expectedResult

            // Steps to reproduce
            val adapter = StepsAdapter(bugResponse.steps as ArrayList<String>, this)
            rc_steps.adapter = adapter
            rc_steps.layoutManager = LinearLayoutManager(this)
        }

        content_layout.visibility = View.VISIBLE

        devices_button.setOnClickListener {
            displayDevices(bugResponse)
        }

        info_button.setOnClickListener {
            displayDetails(bugResponse)
        }

        // A null test id is logged as the text "null", because Kotlin's toString on a null value
        // returns that text.
        logEvent(bugResponse.test?.id)
    }

    /**
     * A null list leaves the carousel unconfigured. An empty list gives it zero pages. Both
     * listeners index into the same list whose size sets pageCount.
     */
    private fun displayAttachments(attachments: List<BugReportAttachment>?) {
        if (attachments == null) {
            return
        }
        val imageListener = object : ImageListener {
            override fun setImageForPosition(position: Int, imageView: ImageView) {
                Glide.with(imageView).load(attachments[position].url).into(imageView)
            }
        }

        val clickListener =
            ImageClickListener { position ->
                val attachment = attachments[position]
                val openAttachmentIntent = Intent(Intent.ACTION_VIEW)
                val uri = Uri.parse(attachment.url)
                // "image" and "video" use wildcard MIME types. "other" derives the type from the
                // URL's extension, and that lookup can return null for unknown extensions. Any
                // other fileType leaves the intent with no data or type.
                when (attachment.fileType) {
                    "image" -> {
                        openAttachmentIntent.setDataAndType(uri, "image/*")
                    }
                    "video" -> {
                        openAttachmentIntent.setDataAndType(uri, "video/*")
                    }
                    "other" -> {
                        val extension: String = MimeTypeMap.getFileExtensionFromUrl(attachment.url)
                        val mime: MimeTypeMap = MimeTypeMap.getSingleton()
                        val mimeType: String? = mime.getMimeTypeFromExtension(extension)
                        openAttachmentIntent.setDataAndType(uri, mimeType)
                    }
                }
                // If no installed app handles the view intent, the file is queued with the system
                // DownloadManager instead.
                try {
                    startActivity(openAttachmentIntent)
                } catch (exception: ActivityNotFoundException) {
                    // No app can open the attachment, so download it instead
                    val url = attachment.url!!
                    val request = DownloadManager.Request(uri)
                    // The filename is everything after the last slash, so ".../files/log.txt"
                    // gives "log.txt". With no slash, lastIndexOf returns -1 and the whole URL is
                    // used.
                    val filename = url.substring(url.lastIndexOf("/") + 1, url.length)
                    Toast.makeText(this,
                        resources.getString(
                            R.string.bug_attachment_download) + filename,
                        Toast.LENGTH_LONG).show()
                    // The file is saved under the public Downloads directory, and the system shows
                    // a notification while the download runs and after it completes.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    dm.enqueue(request)
                }
            }
        carouselView.setImageListener(imageListener)
        carouselView.setImageClickListener(clickListener)
        carouselView.pageCount = attachments.size
    }

    /**
     * A null message is handed to Toast as is.
     */
    private fun displayServerIssue(errorMessage: String?) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
    }

    /**
     * All reported devices are always listed. The reproduced and not-reproduced sections are
     * filled, and their titles made visible, only when those lists are non-null and non-empty.
     * Otherwise those views keep their layout defaults.
     */
    private fun displayDevices(bugResponse: BugReport) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_reported_devices)
        val rc = dialog.findViewById<RecyclerView>(R.id.rv_devices)
        rc.adapter = ReportedDevicesAdapter(bugResponse.devices as ArrayList<ReportedDevice>, this)
        rc.layoutManager = LinearLayoutManager(this)

        if ((bugResponse.positiveReproductionDevices?.isNotEmpty() == true)) {
            val rcPositive = dialog.findViewById<RecyclerView>(R.id.reproducible_devices)
            rcPositive.adapter = ReportedDevicesAdapter(bugResponse.positiveReproductionDevices as ArrayList<ReportedDevice>, this)
            rcPositive.layoutManager = LinearLayoutManager(this)
            val title = dialog.findViewById<AppCompatTextView>(R.id.title_positive)
            title.visibility = View.VISIBLE
        }

        if ((bugResponse.negativeReproductionDevices?.isNotEmpty() == true)) {
            val rcNegative = dialog.findViewById<RecyclerView>(R.id.not_reproducible_devices)
            rcNegative.adapter = ReportedDevicesAdapter(bugResponse.negativeReproductionDevices as ArrayList<ReportedDevice>, this)
            rcNegative.layoutManager = LinearLayoutManager(this)
            val title = dialog.findViewById<AppCompatTextView>(R.id.title_negative)
            title.visibility = View.VISIBLE
        }

        dialog.show()

        // The window is sized after show() so the dialog spans the screen width while its height
        // follows its content.
        val window = dialog.window
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Reuses the same icon helpers as the main screen. Bug type and severity each resolve to a
     * colour string and a drawable suffix.
     */
    private fun displayDetails(bugResponse: BugReport) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_bug_details)
        dialog.findViewById<AppCompatTextView>(R.id.status).text = bugResponse.status?.name
        val bugType = dialog.findViewById<AppCompatTextView>(R.id.bug_type)
        val bugTypeIcon = dialog.findViewById<ImageView>(R.id.bug_type_icon)
        bugType.text = bugResponse.bugType?.name
        val bugIconDetails = getBugTypeIcon(bugResponse.bugType?.name)
        bugTypeIcon.imageTintList = ColorStateList.valueOf(Color.parseColor(bugIconDetails.second))
        bugTypeIcon.setImageDrawable(getDrawable(this, "ic_${bugIconDetails.first}"))

        val severity = dialog.findViewById<AppCompatTextView>(R.id.severity)
        val severityIcon = dialog.findViewById<ImageView>(R.id.severity_icon)
        // Only the first letter is uppercased using the device locale, so "critical" becomes
        // "Critical".
        severity.text = bugResponse.severity.capitalize(Locale.getDefault())
        val severityIconDetails = getSeverityIcon(bugResponse.severity)
        severityIcon.imageTintList = ColorStateList.valueOf(Color.parseColor(severityIconDetails.second))
        severityIcon.setImageDrawable(getDrawable(this, "ic_${severityIconDetails.first}"))
        dialog.findViewById<AppCompatTextView>(R.id.bug_id).text = "#${bugResponse.id}"
        dialog.findViewById<AppCompatTextView>(R.id.test_id).text = "${bugResponse.test?.id}"
        // createdAt is converted to epoch millis first, then rendered as elapsed time by
        // DateTimeHelper.
        dialog.findViewById<AppCompatTextView>(R.id.created).text = DateTimeHelper.calculateTimePassedWithMonths(DateTimeHelper.toTimeMillis(bugResponse.createdAt), this)
        dialog.findViewById<AppCompatTextView>(R.id.feature).text = bugResponse.feature?.title
        dialog.findViewById<AppCompatTextView>(R.id.tester).text = bugResponse.author?.name
        dialog.show()

        val window = dialog.window
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Every parameter is sent as a string. Null test or bug ids become "null" instead of being
     * left out.
     */
    private fun logEvent(testId: Int?) {
        val bundle = Bundle()
        bundle.putString(Constants.EVENT_PARAM_TEST_ID, testId.toString())
        bundle.putString(Constants.EVENT_PARAM_TESTER_ID, userPreferences.getUserID().toString())
        bundle.putString(Constants.EVENT_PARAM_BUG_ID, bugId.toString())
        firebaseAnalytics.logEvent(Constants.EVENT_BUG_ACCESSED, bundle)
    }
}
