/*
 * Robolectric tests of the bug fix confirmation flow against the test server. They cover the list
 * and its refresh, beginning and cancelling an execution, and filling and submitting the running
 * form. They also cover server and gateway errors, failed and retried uploads, and the rules of
 * the view model and the legacy parsers. The tests read the server's stored executions to check
 * what the app really sent. They advance the main looper with idle and idleFor so that posted UI
 * work and countdowns run.
 */
package io.test.android

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import io.test.android.confirmations.BugFixConfirmationAdapter
import io.test.android.confirmations.BugFixConfirmationsActivity
import io.test.android.model.BugFixConfirmationLegacy
import io.test.android.model.SelectedAttachment
import io.test.android.model.SelectedDevice
import io.test.android.ui.BugFixConfirmationDetailsActivity
import io.test.android.viewmodel.BugFixConfirmationViewModel
import io.test.stubserver.StubServer
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import javax.imageio.ImageIO

class BugFixConfirmationJobTest : ServerTest() {

    /** What the tester's other device does: begins the confirmation at the stand-in. */
    private fun beginAtServer(id: Int) {
        // Posts straight to the executions endpoint with the fixed test token, so the confirmation
        // is already running when the app loads it; any answer but 201 fails the test.
        val connection = URL("${server.url()}/tester/v1/bug_fix_confirmations/$id/bug_fix_confirmation_executions")
            .openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Authorization", "token token-anna")
        assertEquals(201, connection.responseCode)
    }

    private fun details(id: Int): BugFixConfirmationDetailsActivity {
        // The details screen takes the confirmation id as the "bugFixConfirmationId" extra.
        val intent = Intent(app, BugFixConfirmationDetailsActivity::class.java).putExtra("bugFixConfirmationId", id)
        return Robolectric.buildActivity(BugFixConfirmationDetailsActivity::class.java, intent).setup().get()
    }

    /**
     * Returns null when the view is absent, so callers can compare without failing on the lookup.
     */
    private fun text(activity: Activity, id: Int): String? = activity.findViewById<TextView>(id)?.text?.toString()

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Reads the upload error text of the first attachment row.
     */
    private fun error(rows: RecyclerView) = rows.getChildAt(0).findViewById<TextView>(R.id.attachmentUploadError).text.toString()

    /**
     * The tests use the presence of a view id to tell whether the pending or the running layout is
     * shown.
     */
    private fun has(activity: Activity, id: Int) = activity.findViewById<View>(id) != null

    private fun laidOut(list: RecyclerView): List<List<String>> {
        // RecyclerView has no child rows until it is measured and laid out; the looper is then
        // idled so posted binding finishes before the row texts are read.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        shadowOf(Looper.getMainLooper()).idle()
        return (0 until list.childCount).map { texts(list.getChildAt(it)) }
    }

    /** Taps the file selector and answers the picker (the Matisse stand-in's intent) with a picture, or [file]. */
    private fun pickPicture(details: Activity, file: File? = null) {
        click(details, R.id.file_selector)
        // The picker must be an ACTION_GET_CONTENT intent, and its result is fed back as if the
        // file had been chosen.
        val picker = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        val picture = file ?: File.createTempFile("screen", ".png")
        // Only a generated file gets PNG content, an 8 by 8 RGB image; a passed file is used as it
        // is.
        if (file == null) ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture)
        shadowOf(details).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
    }

    /**
     * Takes the newest stored execution for the confirmation when several exist.
     */
    private fun executionOf(confirmationId: Int) = server.state("bug_fix_confirmation_executions")
        .last { (it["bug_fix_confirmation_id"] as Number).toInt() == confirmationId }

    @Test
    fun listShowsTheConfirmationsOpensOneAndRefreshesWithTheRunningCountdown() {
        logIn()
        val list = Robolectric.buildActivity(BugFixConfirmationsActivity::class.java).setup().get()
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = recycler.adapter as BugFixConfirmationAdapter
        // Two confirmations are expected; each row's texts start with the title and the app type.
        waitUntil("the confirmations") { adapter.itemCount == 2 }
        val rows = laidOut(recycler)
        assertEquals(listOf("Typo in the search hint", "android"), rows[0])
        assertEquals(listOf("Images overlap the article text", "website"), rows[1])
        // Waits for the adapter's page request to finish before tapping a row.
        waitUntil("the next page") { !adapter.isLoading }

        recycler.getChildAt(0).performClick()
        val opened = nextActivity(list)!!
        assertEquals(BugFixConfirmationDetailsActivity::class.java.name, opened.component!!.className)
        assertEquals(8001, opened.getIntExtra("bugFixConfirmationId", 0))

        beginAtServer(8001)
        // A result with shouldRefresh true makes the list reload, and since beginAtServer ran,
        // 8001 comes back as a running row (view type 1).
        shadowOf(list).receiveResult(opened, Activity.RESULT_OK, Intent().putExtra("shouldRefresh", true))
        waitUntil("the refreshed list") { adapter.itemCount == 2 && adapter.getItemViewType(0) == 1 }
        val running = laidOut(recycler)[0]
        assertEquals("Typo in the search hint", running[0])
        // The countdown starts near 30 minutes, so it reads 29:xx or 30:xx depending on the
        // seconds already elapsed.
        assertTrue(running[2], running[2].matches(Regex("Attempt expires in (29|30):\\d\\d")))
    }

    @Test
    fun beginStartsAnExecutionAndCancelReturnsToPending() {
        logIn()
        val details = details(8001)
        waitUntil("the pending confirmation") { has(details, R.id.beginButton) }
        assertEquals("Typo in the search hint", text(details, R.id.bug_title))
        // Severity and app type are joined as "severity - type".
        assertEquals("low - android", text(details, R.id.bug_severity_and_app_type))
        assertEquals("Serch products", text(details, R.id.pending_bug_description))

        click(details, R.id.beginButton)
        waitUntil("the running form") { has(details, R.id.cancel_execution) }
        // The server's record, not only the screen, must show the state change.
        assertEquals("running", executionOf(8001)["status"])
        assertTrue(text(details, R.id.time_left)!!.startsWith("Attempt expires in "))
        // Beginning marks the list as stale, so it refreshes on return.
        assertTrue(details.shouldRefresh)

        click(details, R.id.cancel_execution)
        // Cancel brings back the pending layout, and the check waits until its begin button is
        // enabled again.
        waitUntil("the pending confirmation again") { details.findViewById<View>(R.id.beginButton)?.isEnabled == true }
        assertEquals("cancelled", executionOf(8001)["status"])
    }

    @Test
    fun runningConfirmationIsSubmittedWithDeviceStatusCommentAndAttachment() {
        logIn()
        beginAtServer(8002)
        val details = details(8002)
        waitUntil("the running form") { has(details, R.id.confirmation_device_select) }
        val shown = texts(details.findViewById(R.id.running_bug_fix_confirmation_detail))
        // The running layout must show the bug's texts together with the test environment's
        // details.
        assertTrue(shown.toString(), shown.containsAll(listOf("Images overlap the article text", "The image is above the text.",
            "Open the first article", "https://preview.news.example", "reader", "news-pass")))
        assertTrue(text(details, R.id.time_left)!!.startsWith("Attempt expires in "))

        click(details, R.id.confirmation_device_select)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The server offers two device options; index 1 is picked and confirmed.
        assertEquals(2, dialog.listView.adapter.count)
        dialog.listView.performItemClick(null, 1, 1L)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The chosen option's full label appears in the device select text.
        assertEquals("Dell Desktop PC | Windows 11 - Firefox", text(details, R.id.confirmation_device_select_text))

        // Not fixed requires a comment, and the info text says so.
        click(details, R.id.not_fixed_button)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("A comment is required.", text(details, R.id.confirmation_comment_info))

        pickPicture(details)
        val attachments = details.viewModel.selectedAttachments
        // The upload counts as done when the single attachment has a server id.
        waitUntil("the upload") { attachments.value!!.size == 1 && attachments.value!![0].reportAttachmentId != null }
        val submit = details.findViewById<View>(R.id.confirmation_form_submit_button)
        // Still disabled because the required comment is empty.
        assertFalse(submit.isEnabled)

        details.findViewById<EditText>(R.id.confirmation_comment).setText("Still overlaps on narrow screens.")
        // Entering the comment fills the last missing field.
        assertTrue(submit.isEnabled)
        submit.performClick()
        waitUntil("the list again") { details.isFinishing }
        // Success closes the screen and puts shouldRefresh true in the result.
        assertTrue(shadowOf(details).resultIntent.getBooleanExtra("shouldRefresh", false))
        val execution = executionOf(8002)
        assertEquals("failed", execution["status"])
        assertEquals("Still overlaps on narrow screens.", execution["comment"])
        // Only the chosen configuration and browser ids are sent; replace strips the .0 of numbers
        // stored as doubles, so 302.0 becomes 302.
        assertEquals("{id=302, browsers=[{id=402}]}", execution["device_configuration"].toString().replace(".0", ""))
        // Exactly the uploaded attachment's id is sent.
        assertEquals(listOf(attachments.value!![0].reportAttachmentId!!.toLong()),
            (execution["attachment_ids"] as List<*>).map { (it as Number).toLong() })
    }

    @Test
    fun serverRejectionsShowTheServersMessage() {
        logIn(token = "token-nobody")
        val list = Robolectric.buildActivity(BugFixConfirmationsActivity::class.java).setup().get()
        // An unknown token makes the list show the server's message in empty_list_alert.
        waitUntil("the list's error") { text(list, R.id.empty_list_alert) == "Invalid API token" }

        logIn()
        // The server refuses to begin 8003; the details must stay on the pending layout with begin
        // enabled.
        val taken = details(8003)
        waitUntil("the pending confirmation") { has(taken, R.id.beginButton) }
        click(taken, R.id.beginButton)
        waitUntil("the taken message") { toast() != null }
        assertEquals("Another tester has taken this bug fix confirmation.", toast())
        assertTrue(taken.findViewById<View>(R.id.beginButton).isEnabled)
        assertTrue(taken.findViewById<View>(R.id.pending_bug_fix_confirmation_detail).isShown)
    }

        @Test
    fun rejectedSubmitReenablesSubmitAndAnExpiredExecutionGoesBackToPending() {
        logIn()
        beginAtServer(8002)
        val details = details(8002)
        waitUntil("the running form") { has(details, R.id.confirmation_device_select) }
        // Fields are set directly on the view model to reach a submit that the server rejects for
        // the unknown attachment id.
        details.viewModel.selectedDevice.value = SelectedDevice(302, 402, "Dell - Firefox", "ic_devices_computers_windows")
        details.viewModel.selectedAttachments.value = arrayListOf(SelectedAttachment(reportAttachmentId = 999999, filePath = "/none"))
        click(details, R.id.fixed_button)
        shadowOf(Looper.getMainLooper()).idle()
        val submit = details.findViewById<View>(R.id.confirmation_form_submit_button)
        assertTrue(submit.isEnabled)
        submit.performClick()
        waitUntil("the server's error") { toast() != null }
        assertEquals("Unknown attachment 999999", toast())
        // A rejected submit enables the button again and keeps the screen open.
        assertTrue(submit.isEnabled)
        assertFalse(details.isFinishing)

        // Thirty-one minutes outlasts the running countdown; expiry must bring back the pending
        // layout with no running execution.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        waitUntil("the pending confirmation") { has(details, R.id.beginButton) }
        assertNull(details.viewModel.bugFixConfirmation.value!!.runningExecution)
    }

    @Test
    fun aGatewayErrorPageFailsTheUploadAndTheSubmitAndTheScreenCanBeLeft() {
        logIn()
        beginAtServer(8002)
        val screen = Robolectric.buildActivity(BugFixConfirmationDetailsActivity::class.java,
            Intent(app, BugFixConfirmationDetailsActivity::class.java).putExtra("bugFixConfirmationId", 8002)).setup()
        val details = screen.get()
        waitUntil("the running form") { has(details, R.id.file_selector) }
        // From here on, requests get a 502 Bad Gateway page, as the later assertions show.
        gatewayDown()
        // Picasso is set up before its loaders are counted, so the next count is the baseline.
        Picasso.get()
        val loaders = picassoLoaders()
        // A file named as a video is picked, with plain text as its content.
        pickPicture(details, File.createTempFile("clip", ".mp4").apply { writeText("a recording") })
        val rows = details.findViewById<RecyclerView>(R.id.confirmation_form_attachment_list)
        waitUntil("the upload's error") { laidOut(rows).size == 1 && error(rows) == "HTTP Exception 502 Bad Gateway" }
        repeat(2) { rows.adapter!!.notifyDataSetChanged(); laidOut(rows) } // the row is bound again on every refresh
        // Binding the row twice more must start at most one extra loader for its thumbnail.
        assertTrue("one loader for the video thumbnails", picassoLoaders() - loaders <= 1)

        details.viewModel.selectedDevice.value = SelectedDevice(302, 402, "Dell - Firefox", "ic_devices_computers_windows")
        details.viewModel.selectedAttachments.value = arrayListOf(SelectedAttachment(reportAttachmentId = 7, filePath = "/none"))
        click(details, R.id.fixed_button)
        shadowOf(Looper.getMainLooper()).idle()
        val submit = details.findViewById<View>(R.id.confirmation_form_submit_button)
        submit.performClick()
        // The submit fails with the same gateway error text.
        waitUntil("the submit's error") { toast() == "HTTP Exception 502 Bad Gateway" }
        assertTrue(submit.isEnabled)

        // left right after the attachments changed: the delayed scroll finds no view
        screen.pause().stop().destroy()
        // Running the 300 ms of posted work after destroy must not throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    @Test
    fun aFailedUploadOffersRetryAndAnUploadedOneCanBeDeleted() {
        logIn()
        beginAtServer(8002)
        val details = details(8002)
        waitUntil("the running form") { has(details, R.id.file_selector) }
        // The port is kept so that the server can restart at the address the app already uses.
        val port = server.port()
        // With the server stopped, the upload fails as a network problem, shown with the
        // network_issue text and a visible retry button.
        server.stop()
        pickPicture(details)
        val attachments = details.viewModel.selectedAttachments
        waitUntil("the failed upload") { attachments.value!!.singleOrNull()?.hasError == true }
        val rows = details.findViewById<RecyclerView>(R.id.confirmation_form_attachment_list)
        laidOut(rows)
        assertEquals(app.getString(R.string.network_issue), error(rows))
        val retry = rows.getChildAt(0).findViewById<View>(R.id.attachmentTriggerReuploadButton)
        assertEquals(View.VISIBLE, retry.visibility)

        server = StubServer.start(port)
        // Retry uploads the same file again, and success gives it a server id.
        retry.performClick()
        waitUntil("the upload") { attachments.value!![0].reportAttachmentId != null }
        laidOut(rows)
        // Deleting the uploaded attachment empties both the view model's list and the adapter, and
        // submit goes back to disabled.
        rows.getChildAt(0).findViewById<View>(R.id.attachmentDeleteButton).performClick()
        waitUntil("the attachment gone") { attachments.value!!.isEmpty() && rows.adapter!!.itemCount == 0 }
        assertFalse(details.findViewById<View>(R.id.confirmation_form_submit_button).isEnabled)
    }

    @Test
    fun requiredFieldsFollowStatusDeviceAttachmentsAndComment() {
        // The view model is tested on its own; presence is recomputed only when
        // setRequiredFieldsPresence runs, which the present helper does first.
        val vm = BugFixConfirmationViewModel()
        fun present(): Boolean { vm.setRequiredFieldsPresence(); return vm.requiredFieldsPresent.value!! }
        assertFalse(present())
        // The fixed button maps to "pass", with no comment required.
        vm.setStatusEventAndCommentRequired(R.id.fixed_button)
        assertEquals("pass" to false, vm.statusEvent to vm.commentRequired.value)
        val attachment = SelectedAttachment(filePath = "/a.png")
        vm.selectedAttachments.value = arrayListOf(attachment)
        vm.selectedDevice.value = SelectedDevice(301, null, "Pixel", "ic_devices_smartphones_android")
        // An attachment counts only once it has a reportAttachmentId.
        assertFalse("attachment not uploaded yet", present())
        attachment.reportAttachmentId = 7
        assertTrue(present())
        vm.selectedDevice.value = null
        assertFalse("no device", present())
        vm.selectedDevice.value = SelectedDevice(301, null, "Pixel", "ic_devices_smartphones_android")

        // The no-proceed button maps to "block" and requires a comment; a whitespace-only comment
        // counts as missing.
        vm.setStatusEventAndCommentRequired(R.id.no_proceed_button)
        assertEquals("block" to true, vm.statusEvent to vm.commentRequired.value)
        vm.comment = "  "
        assertFalse("blank comment", present())
        vm.comment = "Login is down"
        assertTrue(present())
        // Not fixed maps to "fail", and an empty attachment list then fails presence.
        vm.setStatusEventAndCommentRequired(R.id.not_fixed_button)
        assertEquals("fail", vm.statusEvent)
        vm.selectedAttachments.value = ArrayList()
        assertFalse("no attachment", present())

        // Cancelling clears the comment and the device.
        vm.resetAfterCancel()
        assertNull(vm.comment)
        assertNull(vm.selectedDevice.value)
    }

    @Test
    fun legacyParsersNeedTheirKeysAndExpandTheRequirements() {
        // One execution with two device configurations, the second offering two browsers.
        val execution = JSONObject("""{"id": 9, "status": "running", "time_left": 60, "created_at": "now",
            "requirements": {"device_configurations": [
              {"id": 301, "name": "Pixel", "category": {"key": "smartphones"}, "operating_system": {"key": "android"}},
              {"id": 302, "name": "PC", "category": {"key": "computers"}, "operating_system": {"key": "windows"},
               "browsers": [{"id": 401, "name": "Chrome"}, {"id": 402, "name": "Firefox"}]}]}}""")
        val json = JSONObject("""{"id": 8001, "type": "bug_fix_confirmation", "status": "running",
            "customer_test_environment": null, "bug": null}""").put("running_bug_fix_confirmation_execution", execution)
        val confirmation = BugFixConfirmationLegacy.fromJSONObject(json)
        assertNull(confirmation.bug)
        assertNull(confirmation.additionalRequirement)
        val running = confirmation.runningExecution!!
        // time_left is in seconds: 60 becomes 60000 ms, and expireAt is now plus that, within one
        // second.
        assertEquals(60000L, running.timeLeft)
        assertTrue(running.expireAt!! - System.currentTimeMillis() in 59000..60000)
        val options = running.deviceRequirement!!.deviceSelectOptions()
        // Each browser becomes its own option, so two configurations give three options; a
        // configuration without browsers keeps its bare name.
        assertEquals(listOf("Pixel", "PC - Chrome", "PC - Firefox"), options.map { it.deviceName })
        // The icon name is ic_devices_ plus the category key, an underscore and the operating
        // system key.
        assertEquals("ic_devices_computers_windows", options[2].deviceIconName)
        assertEquals("""{"id":301}""", options[0].toJson())
        // The JSON sent back keeps only ids: the configuration's, plus the one chosen browser's.
        assertEquals("""{"id":302,"browsers":[{"id":402}]}""", options[2].toJson())

        // Removing id, type or status must make parsing throw JSONException, and so must a running
        // execution without created_at.
        for (key in listOf("id", "type", "status")) {
            val missing = JSONObject(json.toString()).apply { remove(key) }
            assertTrue(key, runCatching { BugFixConfirmationLegacy.fromJSONObject(missing) }.exceptionOrNull() is JSONException)
        }
        execution.remove("created_at")
        assertTrue(runCatching { BugFixConfirmationLegacy.fromJSONObject(json) }.exceptionOrNull() is JSONException)
    }
}
