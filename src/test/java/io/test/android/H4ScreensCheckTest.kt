package io.test.android

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import io.test.android.confirmations.BugFixConfirmationsActivity
import io.test.android.invitations.InvitationDetailsActivity
import io.test.android.reproductions.ReproductionsActivity
import io.test.android.ui.BugDetailsActivity
import io.test.android.ui.BugReproductionFormActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class H4ScreensCheckTest : ServerTest() {
    private fun shot(activity: android.app.Activity, name: String) {
        val v = activity.window.decorView
        v.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 1920)
        val b = android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888)
        v.draw(android.graphics.Canvas(b))
        java.io.FileOutputStream("/tmp/h4_$name.png").use { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    }
    companion object { var picassoSet = false }

    private fun get(path: String): String {
        val c = URL(server.url() + "/tester/v1" + path).openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "token token-anna")
        return c.inputStream.bufferedReader().readText()
    }

    @Test
    fun reproductionsListDeclineAndOpen() {
        logIn()
        val activity = Robolectric.buildActivity(ReproductionsActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("list") { rv.adapter!!.itemCount > 0 }
        shot(activity, "reproductions")
        println("H4 reproductions: " + texts(rv))
        assertEquals(3, rv.adapter!!.itemCount)
        val first = rv.findViewHolderForAdapterPosition(0)!!.itemView
        println("H4 first item: " + texts(first))
        first.findViewById<Button>(R.id.declineButton).performClick()
        waitUntil("declined") { rv.adapter!!.itemCount == 2 }
        println("H4 after decline: " + get("/bug_reproduction_invitations/needing_reproduction"))
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.viewForeground).performClick()
        val next = nextActivity(activity)!!
        println("H4 next: ${next.component} ${next.extras?.keySet()?.map { it + "=" + next.extras!!.get(it) }}")
        assertEquals(BugDetailsActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun reproductionsEmpty() {
        logIn("token-ben", 2, "Ben T.")
        val activity = Robolectric.buildActivity(ReproductionsActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("list") { rv.adapter!!.itemCount > 0 }
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        println("H4 ben: " + texts(rv))
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Button>(R.id.declineButton).performClick()
        waitUntil("empty") { activity.findViewById<TextView>(R.id.empty_list_alert).isShown }
        println("H4 empty: " + texts(activity.window.decorView))
    }

    @Test
    fun bugDetailsAcceptOpensForm() {
        logIn()
        if (!picassoSet) { com.squareup.picasso.Picasso.setSingletonInstance(com.squareup.picasso.Picasso.Builder(app).build()); picassoSet = true }
        val intent = Intent(RuntimeEnvironment.getApplication(), BugDetailsActivity::class.java).putExtra("invitationId", 7001)
        val activity = Robolectric.buildActivity(BugDetailsActivity::class.java, intent).setup().get()
        waitUntil("bug") { activity.findViewById<TextView>(R.id.bug_title).text.isNotEmpty() }
        println("H4 details: " + texts(activity.window.decorView))
        shot(activity, "details")
        activity.findViewById<Button>(R.id.button_cannot_reproduce).performClick()
        var next: Intent? = null
        waitUntil("form") { next = nextActivity(activity); next != null }
        println("H4 form intent: ${next!!.component} ${next!!.extras?.keySet()?.map { it + "=" + next!!.extras!!.get(it) }}")
        assertEquals(BugReproductionFormActivity::class.java.name, next!!.component!!.className)
        assertEquals(5002, next!!.extras!!.getInt("bugId"))
        assertEquals(false, next!!.extras!!.getBoolean("canReproduce"))
        assertTrue(activity.shouldRefresh)
    }

    @Test
    fun bugDetailsTakenShowsMessage() {
        logIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), BugDetailsActivity::class.java).putExtra("invitationId", 7003)
        val activity = Robolectric.buildActivity(BugDetailsActivity::class.java, intent).setup().get()
        waitUntil("bug") { activity.findViewById<TextView>(R.id.bug_title).text.isNotEmpty() }
        activity.findViewById<Button>(R.id.button_reproduce).performClick()
        waitUntil("toast") { toast() == app.getString(R.string.accept_bug_reproduction_invitation_400) }
        println("H4 taken toast: " + toast() + " finishing=" + activity.isFinishing)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun chatTab() {
        logIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), InvitationDetailsActivity::class.java)
            .putExtra("invitation_id", 11).putExtra("test_id", 101)
        val activity = Robolectric.buildActivity(InvitationDetailsActivity::class.java, intent).setup().get()
        val tabs = activity.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout)
        waitUntil("messages") { tabs.getTabAt(3)?.text?.toString() == "Chat (5)" }
        val rv = activity.findViewById<RecyclerView>(R.id.chat_messages)
        rv.measure(0, 0); rv.layout(0, 0, 1000, 3000)
        println("H4 chat: " + texts(rv))
        activity.findViewById<EditText>(R.id.chat_input).setText("Hello from the test")
        activity.findViewById<Button>(R.id.chat_send).performClick()
        waitUntil("sent") { get("/test_cycles/101/chat_messages").contains("Hello from the test") }
        waitUntil("delivered") { tabs.getTabAt(3)?.text?.toString() == "Chat (6)" }
        Thread.sleep(1500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        rv.measure(0, 0); rv.layout(0, 0, 1000, 3000)
        println("H4 chat after: " + texts(rv) + " users=" + activity.findViewById<TextView>(R.id.users_online).text + " toast=" + toast())
        activity.findViewById<androidx.viewpager.widget.ViewPager>(R.id.pager).currentItem = 3
        shadowOf(android.os.Looper.getMainLooper()).idle()
        shot(activity, "chat")
        assertEquals(6, rv.adapter!!.itemCount)
    }

    @Test
    fun confirmationsList() {
        logIn("token-ben", 2, "Ben T.")
        val activity = Robolectric.buildActivity(BugFixConfirmationsActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("list") { rv.adapter!!.itemCount > 0 }
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        Thread.sleep(1100)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        println("H4 confirmations: " + texts(rv))
        shot(activity, "confirmations")
    }

    @Test
    fun overviewCollapsedTexts() {
        logIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), InvitationDetailsActivity::class.java)
            .putExtra("invitation_id", 11).putExtra("test_id", 101)
        val activity = Robolectric.buildActivity(InvitationDetailsActivity::class.java, intent).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rc_additional)
        waitUntil("additional") { rv.adapter != null && rv.adapter!!.itemCount > 0 }
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        println("H4 collapsed: " + texts(rv))
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        println("H4 expanded: " + texts(rv))
    }
}
