/*
 * Robolectric tests that run the invitation details screen's bugs and chat tabs and the bug report
 * screen against the test server held by ServerTest. Each activity is built through open(), which
 * keeps its controller in screens so closeScreens can tear it down after the test. shown() lays a
 * view out at a fixed size so RecyclerView binds rows before their texts are read. Most steps
 * click or type, then wait for a tab title, count or text to change, and advance the main looper
 * where work is delayed. The chat tests also post messages straight to the server over HTTP as
 * another tester. The last two tests check ChatMessage parsing and the DateTimeHelper time strings
 * without a screen.
 */
package io.test.android

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.View.MeasureSpec
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.synnapps.carouselview.CarouselView
import io.test.android.data.model.Author
import io.test.android.data.model.ChatMessage
import io.test.android.invitations.BugReportActivity
import io.test.android.invitations.InvitationDetailsActivity
import io.test.android.invitations.fragment.BugListFragment
import io.test.android.invitations.viewmodel.BugListViewModel
import io.test.android.ui.helper.CheckableButton
import io.test.android.util.DateTimeHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

class BugsAndChatJobTest : ServerTest() {
    /**
     * Holds every controller built by open(), in build order, so closeScreens can pause, stop and
     * destroy each one; aRecreatedScreen... reads the last entry to recreate the details screen.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    /**
     * runCatching wraps each teardown separately, so a controller that throws while closing does
     * not keep the ones after it from being closed.
     */
    @After
    fun closeScreens() = screens.forEach { runCatching { it.pause().stop().destroy() } }

    /**
     * The controller is added to screens before setup() runs create, start, resume and visible, so
     * a screen whose setup throws is still closed after the test.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).also { screens.add(it) }.setup().get()

    /**
     * Logs in with ServerTest's default tester and opens invitation 11 on cycle testId. It then
     * selects the pager page tab; the titles checked later show 0 as the overview, 1 as sessions,
     * 2 as bugs and 3 as chat.
     */
    private fun details(tab: Int, testId: Int = 101): InvitationDetailsActivity {
        logIn()
        val intent = Intent(app, InvitationDetailsActivity::class.java).putExtra("invitation_id", 11).putExtra("test_id", testId)
        return open(InvitationDetailsActivity::class.java, intent).also { it.findViewById<ViewPager>(R.id.pager).currentItem = tab }
    }

    /**
     * Does not log in; each caller calls logIn() first.
     */
    private fun report(bugId: Int) = open(BugReportActivity::class.java, Intent(app, BugReportActivity::class.java).putExtra("bug_id", bugId))

    /**
     * The !! throws if the tab index does not exist. Titles carry live counts such as "Bugs (5)",
     * and the tests wait on them to know a list has arrived.
     */
    private fun tabTitle(screen: Activity, tab: Int) = screen.findViewById<TabLayout>(R.id.tabLayout).getTabAt(tab)!!.text.toString()

    /**
     * Dialog and Activity share no findViewById type, so the branch picks the right call; any
     * other parent fails the cast with ClassCastException.
     */
    private fun text(parent: Any, id: Int): String =
        (if (parent is Dialog) parent.findViewById<TextView>(id) else (parent as Activity).findViewById<TextView>(id)).text.toString()

    /** The texts of [view] once laid out (list animations off: the final state a user sees). */
    private fun shown(view: View): List<String> {
        (view as? RecyclerView)?.itemAnimator = null
        // Exact measure specs make the RecyclerView bind rows for a 1000×4000 area, tall enough
        // for every row these tests compare, before texts() reads them.
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY))
        view.layout(0, 0, 1000, 4000)
        return texts(view)
    }

    /**
     * Casts each direct child of container to CheckableButton and returns the first whose text
     * equals name. A child of another type throws ClassCastException, and no match throws
     * NoSuchElementException.
     */
    private fun button(dialog: Dialog, container: Int, name: String): CheckableButton {
        val buttons = dialog.findViewById<LinearLayout>(container)
        return (0 until buttons.childCount).map { buttons.getChildAt(it) as CheckableButton }.first { it.text == name }
    }

    /**
     * Each active filter adds one child to tags_container, and its title sits in tag_title; the
     * result keeps the child order.
     */
    private fun tagTitles(bugs: View): List<String> {
        val tags = bugs.findViewById<LinearLayout>(R.id.tags_container)
        return (0 until tags.childCount).map { tags.getChildAt(it).findViewById<TextView>(R.id.tag_title).text.toString() }
    }

    /**
     * Moves the paused main looper 700 ms ahead, running every task posted with a delay up to
     * then, such as a search started after typing stops.
     */
    private fun afterDebounce() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))

    @Test
    fun bugsTabListsSearchesFiltersAndOpensABug() {
        val screen = details(2)
        // the sessions tab has a recycler_view too: the bugs tab's own views
        val bugs = screen.supportFragmentManager.fragments.first { it is BugListFragment }.requireView()
        val list = bugs.findViewById<RecyclerView>(R.id.recycler_view)
        // The count in the tab title is what shows the bug list has loaded; the default order is
        // newest first.
        waitUntil("the bugs") { tabTitle(screen, 2) == "Bugs (5)" }
        assertEquals(listOf("Show the total in the cart", "App crashes when a coupon is applied", "Search filter resets after going back",
            "Typo in the search hint", "Pay button does nothing"), shown(list))
        // The first row's severity icon must have a drawable set.
        assertNotNull(list.getChildAt(0).findViewById<ImageView>(R.id.bugSeverity).drawable)

        val search = bugs.findViewById<EditText>(R.id.input_search)
        // The query runs only after the delay, so afterDebounce comes before the wait. The tab
        // count follows the filtered list: 5 bugs narrow to 1.
        search.setText("coupon")
        afterDebounce()
        waitUntil("the search result") { shown(list) == listOf("App crashes when a coupon is applied") }
        assertEquals("Bugs (1)", tabTitle(screen, 2))
        // clear_query empties the field, and after the same delay all five bugs are listed again.
        bugs.findViewById<View>(R.id.clear_query).performClick()
        afterDebounce()
        waitUntil("all bugs again") { shown(list).size == 5 }
        assertEquals("", search.text.toString())

        // The click sits inside the condition, so it is repeated on each check until a dialog with
        // bugs_count exists; getLatestDialog then returns that dialog.
        waitUntil("the filter dialog") {
            screen.findViewById<View>(R.id.filter).performClick()
            ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.bugs_count) != null
        }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("5 bugs found", text(dialog, R.id.bugs_count))
        // Choosing oldest reverses the order, so the bug that was last ("Pay button does nothing")
        // comes first.
        dialog.findViewById<RadioButton>(R.id.oldest).performClick()
        waitUntil("oldest first") { shown(list).firstOrNull() == "Pay button does nothing" }
        dialog.findViewById<RadioButton>(R.id.my_bugs).performClick()
        waitUntil("my bugs") { text(dialog, R.id.bugs_count) == "3 bugs found" }
        assertEquals(listOf("Pay button does nothing", "Search filter resets after going back", "Show the total in the cart"), shown(list))
        assertEquals(listOf("Checkout", "Search"), texts(dialog.findViewById(R.id.features_container)))
        assertEquals(listOf("Low", "Medium", "High", "Critical"), texts(dialog.findViewById(R.id.types_container)))
        // Filters combine. My bugs (3) with feature Search gives 2, and adding severity Low gives
        // 1. The count text is not pluralised, so it reads "1 bugs found".
        button(dialog, R.id.features_container, "Search").performClick()
        waitUntil("the Search feature") { text(dialog, R.id.bugs_count) == "2 bugs found" }
        button(dialog, R.id.types_container, "Low").performClick()
        waitUntil("low severity") { text(dialog, R.id.bugs_count) == "1 bugs found" }
        assertEquals(listOf("Show the total in the cart"), shown(list))
        // Only the feature and severity choices become tags on the bugs tab, severity first; the
        // sort order and my_bugs add none.
        assertEquals(listOf("Low", "Search"), tagTitles(bugs))

        dialog.findViewById<View>(R.id.back_btn).performClick()
        // Idling runs the dismissal before the tag below is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        // Clicking the first tag (Low) removes that filter, so the list widens from 1 back to 2
        // (my bugs plus Search).
        bugs.findViewById<LinearLayout>(R.id.tags_container).getChildAt(0).performClick()
        waitUntil("the Low tag removed") { shown(list).size == 2 }
        assertEquals(listOf("Search"), tagTitles(bugs))

        // A reopened dialog keeps the filter state: count 2, oldest, my bugs, and Search still
        // checked. Low is gone because its tag was removed.
        screen.findViewById<View>(R.id.filter).performClick()
        val again = ShadowDialog.getLatestDialog()
        assertEquals("2 bugs found", text(again, R.id.bugs_count))
        assertTrue(again.findViewById<RadioButton>(R.id.oldest).isChecked && again.findViewById<RadioButton>(R.id.my_bugs).isChecked)
        assertTrue(button(again, R.id.features_container, "Search").isChecked)
        // clear_btn resets to newest and all bugs, gives a count of 5 and removes every tag from
        // the tab.
        again.findViewById<View>(R.id.clear_btn).performClick()
        waitUntil("the cleared filter") { text(again, R.id.bugs_count) == "5 bugs found" }
        assertTrue(again.findViewById<RadioButton>(R.id.newest).isChecked && again.findViewById<RadioButton>(R.id.all_bugs).isChecked)
        assertEquals(emptyList<String>(), tagTitles(bugs))
        again.findViewById<View>(R.id.back_btn).performClick()

        // With the defaults back, the newest bug is first. Clicking its row starts
        // BugReportActivity with that bug's id (5005) in the bug_id extra.
        assertEquals("Show the total in the cart", shown(list).first())
        list.getChildAt(0).performClick()
        val next = nextActivity(screen)!!
        assertEquals(BugReportActivity::class.java.name, next.component!!.className)
        assertEquals(5005, next.getIntExtra("bug_id", 0))
        // Prints the final list and title to the test output; nothing is asserted here.
        println("bugs: " + shown(list) + " / " + tabTitle(screen, 2))
    }

    @Test
    fun aRecreatedScreenKeepsItsTitleAndTheCountsInItsTabs() {
        val screen = details(2)
        // The overview tab has no count, and each other tab title shows its list's size.
        val counts = listOf("Overview", "Test sessions (1)", "Bugs (5)", "Chat (5)")
        waitUntil("the counts") { (0..3).map { tabTitle(screen, it) } == counts }
        // scrolled to its end, the list asks for the next page, which is empty; the recreated tab still gets all five bugs
        val bugs = screen.supportFragmentManager.fragments.first { it is BugListFragment }
        // A 100 px tall layout fits only a few rows, so scrolling by 4000 reaches the end of the
        // list.
        bugs.requireView().findViewById<RecyclerView>(R.id.recycler_view).run {
            measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY))
            layout(0, 0, 1000, 100)
            scrollBy(0, 4000)
        }
        // isLoading turns false once that page request is done, and only then is the activity
        // recreated.
        waitUntil("the next page") { !bugs.getViewModel(clazz = BugListViewModel::class).isLoading }
        // screens.last() is the controller opened by details(). recreate() returns that controller
        // holding a new activity, which get() hands back for the checks.
        val again = screens.last().recreate().get() as InvitationDetailsActivity
        waitUntil("the counts again") { (0..3).map { tabTitle(again, it) } == counts }
        val list = again.supportFragmentManager.fragments.first { it is BugListFragment }.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The recreated bugs tab lists all five bugs again, and the toolbar keeps the invitation
        // title.
        assertEquals(5, shown(list).size)
        assertEquals("#11: Shop app: checkout", text(again, R.id.tv_title))
    }

    @Test
    fun bugReportShowsTheBugItsDevicesAndDetails() {
        logIn()
        val screen = report(5001)
        // The title text shows the report has loaded; the remaining fields are read once, without
        // waiting.
        waitUntil("the report") { text(screen, R.id.report_title) == "Pay button does nothing" }
        assertEquals("Cart > Checkout > Payment", text(screen, R.id.url))
        assertEquals("Nothing happens.", text(screen, R.id.actual))
        assertEquals("The payment page opens.", text(screen, R.id.expected))
        // Each step row yields two texts, its number and then its description.
        assertEquals(listOf("1", "Add any item to the cart", "2", "Open the cart and tap Checkout", "3", "Tap Pay"),
            shown(screen.findViewById(R.id.rc_steps)))
        assertNotNull(screen.findViewById<ImageView>(R.id.icon).drawable)
        assertEquals(1, screen.findViewById<CarouselView>(R.id.carouselView).pageCount)
        // A standard bug (5001) hides usability_fields; compare the suggestion 5005 below.
        assertFalse(screen.findViewById<View>(R.id.usability_fields).isShown)

        screen.findViewById<View>(R.id.devices_button).performClick()
        val devices = ShadowDialog.getLatestDialog()
        // Prints every text in the devices dialog to the test output.
        println("devices dialog: " + shown(devices.window!!.decorView))
        assertEquals("Smartphones", texts(devices.findViewById(R.id.rv_devices)).first())
        // One row each in rv_devices and reproducible_devices; title_positive is shown and
        // title_negative hidden.
        assertEquals(1, devices.findViewById<RecyclerView>(R.id.rv_devices).childCount)
        assertEquals(1, devices.findViewById<RecyclerView>(R.id.reproducible_devices).childCount)
        assertTrue(devices.findViewById<View>(R.id.title_positive).isShown)
        assertFalse(devices.findViewById<View>(R.id.title_negative).isShown)
        // Dismissing this dialog makes the next getLatestDialog return the info dialog.
        devices.dismiss()

        screen.findViewById<View>(R.id.info_button).performClick()
        val details = ShadowDialog.getLatestDialog()
        // The expected texts pair up in order with the ids on the next line.
        assertEquals(listOf("Approved", "Functional", "High", "#5001", "81", "2 days ago", "Checkout", "Anna Tester"),
            listOf(R.id.status, R.id.bug_type, R.id.severity, R.id.bug_id, R.id.test_id, R.id.created, R.id.feature, R.id.tester)
                .map { text(details, it) })
    }

    @Test
    fun aSuggestionShowsTheSuggestionAndAnUnknownBugTheError() {
        logIn()
        // Bug 5005 is a suggestion. It shows its suggestion text and usability_fields and hides
        // standard_fields, the reverse of 5001.
        val suggestion = report(5005)
        waitUntil("the suggestion") { text(suggestion, R.id.suggestion) == "Show the total price above the Checkout button." }
        assertTrue(suggestion.findViewById<View>(R.id.usability_fields).isShown)
        assertFalse(suggestion.findViewById<View>(R.id.standard_fields).isShown)

        // The server knows no bug 4242. Its error message reaches the toast, and content_layout
        // stays hidden.
        val unknown = report(4242)
        waitUntil("the error toast") { toast() == "Not Found" }
        assertFalse(unknown.findViewById<View>(R.id.content_layout).isShown)
    }

    /**
     * Posts a chat message to cycle's chat as the tester owning token, bypassing the app, and
     * returns the HTTP status. Reading responseCode blocks until the server answers.
     */
    private fun sendAs(token: String, cycle: Int, json: String): Int {
        val connection = URL(server.url() + "/tester/v1/test_cycles/$cycle/chat_messages").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "token $token")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(json.toByteArray()) }
        return connection.responseCode
    }

    /**
     * Sends through the app's own chat UI by filling chat_input and clicking chat_send.
     */
    private fun send(screen: Activity, body: String) {
        screen.findViewById<EditText>(R.id.chat_input).setText(body)
        screen.findViewById<View>(R.id.chat_send).performClick()
    }

    @Test
    fun chatTabShowsSendsAndReceivesMessagesLive() {
        val screen = details(3)
        val list = screen.findViewById<RecyclerView>(R.id.chat_messages)
        waitUntil("the messages") { tabTitle(screen, 3) == "Chat (5)" }
        // Each message row yields three texts: author, body and relative time. The logged-in
        // tester's own messages show the author "You", and take(12) covers the first four
        // messages.
        assertEquals(listOf("Team Lead", "Welcome to the checkout test!", "2 days ago", "You", "Is the coupon feature in scope?", "1 day ago",
            "Team Lead", "Yes, coupons are in scope.", "23 hours ago", "Ben Tester", "The staging shop is slow today.", "5 hours ago"),
            shown(list).take(12))
        // Masking keeps only the horizontal gravity. Row 0 (Team Lead) aligns to START and row 1
        // ("You") aligns to END.
        val gravities = (0..1).map { list.getChildAt(it).findViewById<LinearLayout>(R.id.chat_message_container).gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK }
        assertEquals(listOf(Gravity.START, Gravity.END), gravities)
        waitUntil("the users online") { text(screen, R.id.users_online) == "1 user online" }

        send(screen, "Hello from Anna")
        // The title counts the new message right after the click, asserted without waiting, before
        // the server has stored it.
        assertEquals("Chat (6)", tabTitle(screen, 3))
        // server.state("chat_messages") lists the stored messages; the wait ends once one has the
        // typed body.
        waitUntil("the message at the stand-in") { server.state("chat_messages").any { it["body"] == "Hello from Anna" } }
        waitUntil("the answer") { shown(list).takeLast(3) == listOf("You", "Hello from Anna", "just now") }

        // Ben's message is posted over HTTP, and 201 is the created status. The test does nothing
        // on the screen to fetch it, so the title reaching 7 shows it arrived on its own.
        assertEquals(201, sendAs("token-ben", 101, """{"chat_message": {"body": "Hi <b>all</b> & you", "uid": "ben-1"}}"""))
        waitUntil("Ben's message, live") { tabTitle(screen, 3) == "Chat (7)" }
        // The body is shown literally: the tags and the ampersand are not rendered as HTML.
        assertEquals(listOf("You", "Hello from Anna", "just now", "Ben Tester", "Hi <b>all</b> & you", "just now"), shown(list).takeLast(6))
        // The adapter holds 7 items, so Ben's message was added only once.
        assertEquals(7, list.adapter!!.itemCount)
        println("chat: " + shown(list) + " / " + text(screen, R.id.users_online))
    }

    @Test
    fun scrollingToTheTopLoadsTheOlderMessagesBeforeTheOldestShown() {
        // Twelve notes ("Note 0" to "Note 11") are posted before the screen opens, giving 5 + 12 =
        // 17 messages.
        repeat(12) { assertEquals(201, sendAs("token-ben", 101, """{"chat_message": {"body": "Note $it"}}""")) }
        val screen = details(3)
        val list = screen.findViewById<RecyclerView>(R.id.chat_messages)
        // Each check scrolls to the top and lays out, so reaching the top can load older messages.
        // The loop ends when the title counts all 17.
        waitUntil("the older messages") { list.scrollToPosition(0); shown(list); tabTitle(screen, 3) == "Chat (17)" }
        list.scrollToPosition(0)
        // After the older page loads, the oldest message is first and the last note posted is at
        // the end.
        assertEquals(listOf("Team Lead", "Welcome to the checkout test!"), shown(list).take(2))
        assertEquals(listOf("Ben Tester", "Note 11", "just now"), shown(list).takeLast(3))
    }

    @Test
    fun chatWithoutAccessShowsTheServersErrorForLoadingAndSending() {
        // Cycle 999 is unknown to the server, so loading the chat shows the server's message as a
        // toast.
        val screen = details(3, testId = 999)
        waitUntil("the load error") { ShadowToast.showedToast("Test cycle 999 not found") }
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        // reset() clears the record of shown toasts, so the check after sending passes only for a
        // toast shown after the send.
        ShadowToast.reset()
        send(screen, "Anyone here?")
        waitUntil("the send error") { ShadowToast.showedToast("Test cycle 999 not found") }
        // The failed message still shows locally as from "You", yet the server never stored it.
        assertEquals(listOf("You", "Anyone here?", "just now"), shown(screen.findViewById(R.id.chat_messages)))
        assertTrue(server.state("chat_messages").none { it["body"] == "Anyone here?" })
    }

    @Test
    fun aPusherMessageIsReadFromItsJsonAndOnlyTheTestersOwnIsMine() {
        // Both null and empty input give null rather than a message.
        assertNull(ChatMessage.fromJSONString(null))
        assertNull(ChatMessage.fromJSONString(""))
        val message = ChatMessage.fromJSONString(
            """{"id": 7, "html_body": "a &lt;b&gt;<br>c", "author": {"id": 2, "name": "Ben Tester", "role": "tester"}, "timestamp": 1700000000, "uid": "u-7"}""")!!
        // html_body is kept as given, not unescaped. Author's constructor takes id, role and then
        // name, and timestamp and uid are copied through.
        assertEquals(ChatMessage(7, "a &lt;b&gt;<br>c", Author(2, "tester", "Ben Tester"), 1700000000, "u-7"), message)
        // isMe compares the author's id with the given id: 2 matches and 1 does not.
        assertTrue(message.author!!.isMe(2))
        assertFalse(message.author!!.isMe(1))
        // JSON without an author still yields a non-null Author, and it does not count as the
        // tester's own even for id 0.
        assertFalse(ChatMessage.fromJSONString("""{"id": 8, "html_body": "hi"}""")!!.author!!.isMe(0))
    }

    @Test
    fun timePassedIsToldInTheLargestWholeUnitAndOldMessagesShowTheirDate() {
        // calculateTimePassed takes epoch seconds and returns "" for null.
        val now = System.currentTimeMillis() / 1000
        assertEquals("", DateTimeHelper.calculateTimePassed(null, app))
        // Worked values: 10 s gives "just now", 45 s "1 minute ago", 150 s "2 minutes ago", 3700 s
        // "1 hour ago" and 5 days plus 100 s "5 days ago".
        assertEquals(listOf("just now", "1 minute ago", "2 minutes ago", "1 hour ago", "5 days ago"),
            listOf(10L, 45L, 150L, 3700L, 5 * 86400L + 100).map { DateTimeHelper.calculateTimePassed(now - it, app) })
        // At 8 days old it gives the date from millisToDateString instead. That function takes
        // milliseconds, hence the × 1000.
        assertEquals(DateTimeHelper.millisToDateString((now - 8 * 86400) * 1000), DateTimeHelper.calculateTimePassed(now - 8 * 86400, app))
        // toTimeMillis parses a UTC timestamp with a Z suffix into epoch milliseconds.
        assertEquals(1767323045000L, DateTimeHelper.toTimeMillis("2026-01-02T03:04:05Z"))
        val nowMillis = System.currentTimeMillis()
        // calculateTimePassedWithMonths takes milliseconds: 3 days 5 s gives "3 days ago" and 40
        // days "1 month ago".
        assertEquals(listOf("3 days ago", "1 month ago"),
            listOf(3 * 86400000L + 5000, 40 * 86400000L).map { DateTimeHelper.calculateTimePassedWithMonths(nowMillis - it, app) })
    }
}
