/*
 * Shows the bug behind one reproduction invitation and lets the tester answer it with either of
 * two buttons. onCreate reads the invitation id from the intent, wires both buttons to one handler
 * and starts loadBug. The TesterAPI callbacks of loadBug fill the views through renderBug,
 * renderBugSteps and renderAttachments on the UI thread, then log an analytics event. The loading
 * overlay is shown before each request and hidden once an answer is handled. The button answers
 * are handled by separate closure classes that can set shouldRefresh and finish; finish always
 * returns RESULT_OK with that flag, so the reproductions list knows whether to reload.
 */
package io.test.android.ui

import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.json.FuelJson
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.synnapps.carouselview.CarouselView
import com.synnapps.carouselview.ImageClickListener
import io.test.android.R
import io.test.android.UserPreferences
import io.test.android.api.TesterAPI
import io.test.android.data.Constants
import io.test.android.model.BugAttachment
import io.test.android.model.BugLegacy
import io.test.android.model.BugReproductionInvitationLegacy
import io.test.android.reproductions.ReproductionsActivity
import io.test.android.ui.adapter.BugStepAdapter
import org.koin.android.ext.android.inject

/**
 * The bug of a bug reproduction invitation; the tester accepts it to reproduce it (or not).
 */
class BugDetailsActivity : AppCompatActivity() {
    /**
     * Both are resolved lazily from Koin on first use, which in this class happens only in
     * logEvent.
     */
    private val firebaseAnalytics: FirebaseAnalytics by inject()
    private val userPreferences: UserPreferences by inject()

    /**
     * Created in onCreate from the application context; using it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var testerAPI: TesterAPI

    /**
     * Sent back by finish and false until something marks the list as stale, for example
     * InvitationUnavailableRunnable.
     */
    var shouldRefresh = false

    /**
     * Null only when the intent has no extras at all; with extras but no "invitationId" key,
     * getInt gives 0, and that 0 is still requested.
     */
    private var invitationId: Int? = null

    /**
     * Filled from the loaded invitation and read by logEvent; stays null until a load succeeds.
     */
    var bugId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bug_details)

        initializeNavigationBar()

        testerAPI = TesterAPI(applicationContext)

        invitationId = intent.extras?.getInt("invitationId")

        // Both buttons share one handler, which receives the clicked view.
        findViewById<MaterialButton>(R.id.button_reproduce).setOnClickListener { onButtonClick(it) }
        findViewById<MaterialButton>(R.id.button_cannot_reproduce).setOnClickListener { onButtonClick(it) }

        loadBug()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Back, the toolbar's up arrow (through onBackPressed) and the closures' finish calls all end
     * here, so the result always carries the current shouldRefresh.
     */
    override fun finish() {
        val intent = Intent()
        intent.putExtra(ReproductionsActivity.SHOULD_REFRESH, shouldRefresh)
        setResult(Activity.RESULT_OK, intent)
        super.finish()
    }

    private fun initializeNavigationBar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.navigation_bar))
        supportActionBar?.title = getString(R.string.app_name)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun loadBug() {
        // Without an invitation id nothing is requested and no view changes.
        val id = invitationId ?: return

        findViewById<RelativeLayout>(R.id.view_loading).visibility = View.VISIBLE

        // The nested "bug_reproduction_invitation" object is parsed before switching threads; if
        // that key is missing, getJSONObject throws JSONException inside the callback.
        val onSuccess: (FuelJson) -> Unit = { response ->
            val invitation = BugReproductionInvitationLegacy.fromJSONObject(
                response.obj().getJSONObject("bug_reproduction_invitation")
            )

            runOnUiThread {
                findViewById<RelativeLayout>(R.id.view_loading).visibility = View.GONE
                // bugId is set before logEvent so that the event carries it; a null bug still
                // logs, but nothing is rendered.
                bugId = invitation.bugId
                invitation.bug?.let { renderBug(it) }
                logEvent()
            }
        }

        // A status code of -1 means no HTTP response arrived and gives the network message; any
        // other status gives the general request message.
        val onError: (FuelError) -> Unit = { error ->
            val errorMessage = if (error.response.statusCode == -1) getString(R.string.network_issue)
            else getString(R.string.general_request_issue)

            runOnUiThread {
                findViewById<RelativeLayout>(R.id.view_loading).visibility = View.GONE
                Toast.makeText(applicationContext, errorMessage, Toast.LENGTH_LONG).show()
            }
        }

        testerAPI.bug(onSuccess, onError, id)
    }

    private fun onButtonClick(view: View) {
        // The overlay stays up until the answer is handled, as InvitationUnavailableRunnable does
        // when it hides it.
        findViewById<RelativeLayout>(R.id.view_loading).visibility = View.VISIBLE

        testerAPI.acceptReproduction(
            BugDetailsActivityOnButtonClickOnSuccessClosure(this, this, view),
            BugDetailsActivityOnButtonClickOnErrorClosure(this, this),
            invitationId
        )
    }

    private fun renderBug(bug: BugLegacy) {
        // The icon is looked up by name: severity "High" gives ic_high. Severity must be non-null,
        // and a name with no matching drawable yields 0, which leaves the image empty.
        val resourceId = resources.getIdentifier(
            "ic_${bug.severity!!.toLowerCase()}",
            "drawable",
            packageName
        )
        findViewById<ImageView>(R.id.bug_detail_severity).setImageResource(resourceId)

        findViewById<TextView>(R.id.bug_title).text = bug.title

        // Reads, for example, "low - android".
        findViewById<TextView>(R.id.bug_severity_and_app_type).text = "${bug.severity} - ${bug.productAppType}"

        findViewById<TextView>(R.id.bug_detail_actual_result).text = bug.actualResult

        findViewById<TextView>(R.id.bug_detail_expected_result).text = bug.expectedResult

        // The lists are copied because the helpers take ArrayList; a null list skips its section
        // and leaves those views as they were.
        bug.steps?.let {
            renderBugSteps(ArrayList(it))
        }

        bug.bugAttachments?.let {
            renderAttachments(ArrayList(it))
        }

        // Made visible only after every field is set, so a half-filled bug is never shown.
        findViewById<ScrollView>(R.id.bug_details_content).visibility = View.VISIBLE
    }

    private fun renderBugSteps(steps: ArrayList<String>) {
        val stepsView = findViewById<LinearLayout>(R.id.bug_detail_steps)
        // Cleared first so that a second render does not append the steps twice.
        stepsView.removeAllViews()

        // The adapter serves only as a row factory: each index gets a fresh row (no convertView),
        // added straight into the LinearLayout.
        val adapter = BugStepAdapter(this, steps)
        steps.forEachIndexed { index, _ ->
            stepsView.addView(adapter.getView(index, null, stepsView))
        }
    }

    private fun renderAttachments(attachments: ArrayList<BugAttachment>) {
        // The image listener fills each carousel page; the click listener below opens the tapped
        // attachment.
        val imageListener = BugDetailsActivityRenderAttachmentsImageListenerClosure(attachments)
        val imageClickListener = ImageClickListener { position ->
            val attachment = attachments[position]
            val intent = Intent(Intent.ACTION_VIEW)
            val attachmentUri: Uri = Uri.parse(attachment.url)

            // fileType picks the MIME type. For "other" it comes from the URL's extension:
            // ".../report.pdf" gives "pdf" and then application/pdf. An unknown extension gives a
            // null type, and any other fileType sets no data at all.
            when (attachment.fileType) {
                "image" -> intent.setDataAndType(attachmentUri, "image/*")
                "video" -> intent.setDataAndType(attachmentUri, "video/*")
                "other" -> {
                    val fileExtension = MimeTypeMap.getFileExtensionFromUrl(attachment.url)
                    val mimeTypeMap = MimeTypeMap.getSingleton()
                    intent.setDataAndType(attachmentUri, mimeTypeMap.getMimeTypeFromExtension(fileExtension))
                }
            }

            try {
                startActivity(intent)
            } catch (exception: ActivityNotFoundException) {
                // No app can open the attachment, so download it instead
                val url = attachment.url!!
                val request = DownloadManager.Request(attachmentUri)
                val filename = url.substring(url.lastIndexOf("/") + 1, url.length)
                Toast.makeText(this, "${resources.getString(R.string.bug_attachment_download)}${filename}", Toast.LENGTH_LONG).show()

                // Saved under that name in the public Downloads folder, with a notification that
                // stays after completion.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                downloadManager.enqueue(request)
            }
        }

        // pageCount comes from the same list that both listeners index into, so positions 0 until
        // attachments.size are valid.
        findViewById<CarouselView>(R.id.carouselView).apply {
            setImageListener(imageListener)
            setImageClickListener(imageClickListener)
            pageCount = attachments.size
        }
    }

    private fun logEvent() {
        val bundle = Bundle()
        // A null bugId stores a null string; the tester id is always stringified.
        bundle.putString(Constants.EVENT_PARAM_BUG_ID, bugId?.toString())
        bundle.putString(Constants.EVENT_PARAM_TESTER_ID, userPreferences.userID.toString())
        firebaseAnalytics.logEvent(Constants.EVENT_REPRODUCTIONS_BUG_ACCESSED, bundle)
    }
}
