/*
 * Robolectric tests of the invitations list and the invitation details screen against the test
 * server held by ServerTest, plus direct checks of list adapters and TesterInvitation. layOut
 * measures a whole window at 1080×1920 so lists bind their rows. rows() and page() build on it to
 * read list rows and to wait for a pager fragment's view. Several tests change server data
 * directly over HTTP or by restarting the server with an edited seed, then read server.state to
 * confirm what the app sent. Session, lock and tab checks go through the overview fragment's cards
 * and dialogs, waiting on visible views after each click.
 */
package io.test.android

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import io.test.android.data.model.OperatingSystem
import io.test.android.data.model.ReportedDevice
import io.test.android.data.model.RequestedDevice
import io.test.android.data.model.Requirement
import io.test.android.data.model.TestCycle
import io.test.android.data.model.TestFeature
import io.test.android.data.model.TesterInvitation
import io.test.android.invitations.InvitationDetailsActivity
import io.test.android.invitations.TesterInvitationsActivity
import io.test.android.invitations.adapter.FeaturesAdapter
import io.test.android.invitations.adapter.ReportedDevicesAdapter
import io.test.android.invitations.adapter.RequestedDevicesAdapter
import io.test.android.invitations.fragment.BugListFragment
import io.test.android.invitations.fragment.InvitationDetailsFragment
import io.test.android.invitations.fragment.TestSessionsFragment
import io.test.android.invitations.viewmodel.BugListViewModel
import io.test.android.invitations.viewmodel.InvitationDetailsViewModel
import io.test.android.invitations.viewmodel.TestSessionsViewModel
import io.test.android.ui.helper.CheckableButton
import io.test.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class InvitationsJobTest : ServerTest() {

    /**
     * Exact specs force a full measure and layout of root at 1080×1920, so RecyclerViews inside
     * create and bind their rows.
     */
    private fun layOut(root: View) {
        val spec = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        root.measure(spec(1080), spec(1920))
        root.layout(0, 0, 1080, 1920)
    }

    /**
     * Lays out from the root view so the list takes its size from its parents, then returns the
     * row views that currently exist, one per bound item.
     */
    private fun rows(list: RecyclerView): List<View> {
        layOut(list.rootView)
        return list.children.toList()
    }

    /**
     * Builds and sets up the details activity for an invitation and cycle. Callers log in first,
     * and this class does not close the activity after the test.
     */
    private fun openDetails(invitation: Int, cycle: Int): InvitationDetailsActivity {
        val intent = Intent(app, InvitationDetailsActivity::class.java)
            .putExtra("invitation_id", invitation).putExtra("test_id", cycle)
        return Robolectric.buildActivity(InvitationDetailsActivity::class.java, intent).setup().get()
    }

    /**
     * reified lets `is F` check the fragment type at run time. Each check lays out the decor view
     * so the ViewPager creates its pages, until an F fragment has a view; the first F is returned.
     */
    private inline fun <reified F : Fragment> FragmentActivity.page(): F {
        waitUntil("the page") { layOut(window.decorView); supportFragmentManager.fragments.any { it is F && it.view != null } }
        return supportFragmentManager.fragments.first { it is F } as F
    }

    private fun tabTitle(activity: FragmentActivity, tab: Int) =
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(tab)!!.text.toString()

    /**
     * Folds "h:mm:ss" or "mm:ss" into seconds: "1:19:30" gives (1×60+19)×60+30 = 4770.
     */
    private fun seconds(clock: CharSequence) = clock.split(":").fold(0) { total, part -> total * 60 + part.toInt() }

    /**
     * Starts a session on cycle for the tester owning token, directly at the server, and fails the
     * test unless the answer is 201.
     */
    private fun startSessionAtServer(token: String, cycle: Int) {
        val connection = URL(server.url() + "/tester/v1/test_sessions").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "token $token")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("""{"test_session": {"test_cycle_id": $cycle, "length": 1800}}""".toByteArray()) }
        assertEquals(201, connection.responseCode)
    }

    /**
     * The last stored test session, which is the one the app most recently created or changed.
     */
    private fun session() = server.state("test_sessions").last()

    /** A pull gesture ends in this listener once the spinner animation is drawn, which Robolectric never does. */
    private fun pull(swipe: SwipeRefreshLayout) {
        // Reads the private field mListener by reflection; if the field is missing,
        // getDeclaredField throws NoSuchFieldException.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun invitationsListShowsTheAcceptedOnesMarksTheActiveOneAndOpensOne() {
        logIn()
        // The list activity is built directly after logIn and is not closed by this class.
        val list = Robolectric.buildActivity(TesterInvitationsActivity::class.java).setup().get()
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        // The default tester has two accepted invitations, shop (11) first and news (12) second.
        waitUntil("the invitations") { rows(recycler).size == 2 }
        val (shop, news) = rows(recycler)
        assertEquals(listOf("#11: Shop app: checkout", "Example Shop"), texts(shop).take(2))
        // The time in "Ends in" depends on the current clock, so the text is matched by pattern.
        // The assertion message carries the actual text.
        assertTrue(texts(shop)[2], texts(shop)[2].matches(Regex("Functional \\| Ends in 3d \\d\\d:\\d\\d")))
        assertEquals(listOf("#12: News website", "Example News"), texts(news).take(2))
        // The bar's max and progress take the same form as getProgress, checked at the end of this
        // file.
        assertEquals(7 to 3, shop.findViewById<ProgressBar>(R.id.progress).let { it.max to it.progress })
        assertEquals(1, shop.findViewById<LinearLayout>(R.id.devices).childCount)
        assertEquals(2, news.findViewById<LinearLayout>(R.id.devices).childCount)
        // Before any session starts, no row shows its status marker.
        assertFalse(rows(recycler).any { it.findViewById<View>(R.id.status).isShown })

        // Anna starts a session on cycle 102 at the server. The pull reloads the list, and only
        // the news row (cycle 102) then shows "Active session".
        startSessionAtServer("token-anna", 102)
        pull(list.findViewById(R.id.swipeContainer))
        waitUntil("the active session marker") { rows(recycler).size == 2 && rows(recycler)[1].findViewById<View>(R.id.status).isShown }
        assertEquals("Active session", rows(recycler)[1].findViewById<TextView>(R.id.status).text.toString())
        assertFalse(rows(recycler)[0].findViewById<View>(R.id.status).isShown)

        // Clicking a row opens the details screen with that row's invitation and cycle: 12 and
        // 102.
        rows(recycler)[1].performClick()
        val next = nextActivity(list)!!
        assertEquals(InvitationDetailsActivity::class.java.name, next.component!!.className)
        assertEquals(12 to 102, next.getIntExtra("invitation_id", 0) to next.getIntExtra("test_id", 0))
    }

    @Test
    fun overviewShowsTheCycleWithTextsThatExpandAndTheToolbarDialogs() {
        logIn()
        val details = openDetails(11, 101)
        val view = details.page<InvitationDetailsFragment>().requireView()
        val title = view.findViewById<TextView>(R.id.invitation_title)
        // Both the title and the start card must be shown before the texts are read.
        waitUntil("the invitation") { title.isShown && view.findViewById<View>(R.id.cv_start).isShown }
        assertEquals("#11: Shop app: checkout", title.text.toString())
        assertEquals("#11: Shop app: checkout", details.findViewById<TextView>(R.id.tv_title).text.toString())
        // The details line follows the same pattern as the list row's.
        assertTrue(view.findViewById<TextView>(R.id.details).text.matches(Regex("Functional \\| Ends in 3d \\d\\d:\\d\\d")))
        assertEquals("shopper", view.findViewById<TextView>(R.id.username).text.toString())

        val features = view.findViewById<RecyclerView>(R.id.rc_features)
        // Collapsed feature rows show only the name. One click adds the description texts, and a
        // second click collapses the row again.
        assertEquals(listOf(listOf("Checkout"), listOf("Search")), rows(features).map { texts(it) })
        rows(features)[0].performClick()
        assertTrue(texts(rows(features)[0]).containsAll(listOf("Add an item, open the cart, tap Checkout.", "Paying for the items in the cart.")))
        rows(features)[0].performClick()
        assertEquals(listOf("Checkout"), texts(rows(features)[0]))
        // features_title hides and shows the whole features list.
        view.findViewById<View>(R.id.features_title).performClick()
        assertFalse(features.isShown)
        view.findViewById<View>(R.id.features_title).performClick()
        assertTrue(features.isShown)

        // Each additional section shows only its title until clicked; afterwards its content is
        // the second text.
        val more = rows(view.findViewById(R.id.rc_additional))
        assertEquals(listOf("Goal", "Out of scope", "Additional information"), more.map { texts(it).single() })
        more.forEach { it.performClick() }
        assertEquals(listOf("Find bugs in the checkout of the shop app.", "The login screen.",
            "Use the test credit card 4111 1111 1111 1111."), more.map { texts(it)[1] })

        details.findViewById<View>(R.id.payout).performClick()
        val payouts = rows(ShadowDialog.getLatestDialog().findViewById(R.id.rv_payouts))
        // Empty texts are filtered out, leaving the first payout row's severity and amount; there
        // are four rows in all.
        assertEquals(listOf("Low", "2.00 EUR"), texts(payouts[0]).filter { it.isNotEmpty() })
        assertEquals(4, payouts.size)
        details.findViewById<View>(R.id.devices).performClick()
        val devices = rows(ShadowDialog.getLatestDialog().findViewById(R.id.rv_devices))
        // The first devices row holds the category and the OS requirement; there are two rows.
        assertEquals(listOf("Smartphones", "Android 12 and higher"), texts(devices[0]))
        assertEquals(2, devices.size)

        // An environment that allows orders gives its access data without an access record
        logIn("token-ben", 2, "Ben Tester")
        // Ben's invitation 21 is on the same cycle 101.
        val orders = openDetails(21, 101).page<InvitationDetailsFragment>().requireView()
        waitUntil("the orders-allowed invitation") { orders.findViewById<View>(R.id.url_view).isShown }
        // flatMap collects each view's label and value texts, in the order of the ids listed.
        assertEquals(listOf("URL", "https://staging.shop.example", "Username", "shopper", "Password", "shop-pass",
            "Instructions", "Log in with the account below."),
            listOf(R.id.url_view, R.id.username_view, R.id.password_view, R.id.instructions_view).flatMap { texts(orders.findViewById(it)) })
    }

    @Test
    fun tabsWhoseViewsAreRebuiltWhileTheirAnswersArriveShowThemOnce() {
        logIn()
        val details = openDetails(11, 101)
        // Laying out makes the pager create all four page fragments, which the next lines count.
        layOut(details.window.decorView)
        val fragments = details.supportFragmentManager
        val pages = fragments.fragments.toList()
        assertEquals(4, pages.size)
        // each runs one transaction applying step to all four pages. commitNow executes it at
        // once, so the views are gone or rebuilt when it returns.
        fun each(step: FragmentTransaction.(Fragment) -> Unit) = fragments.beginTransaction().apply { pages.forEach { step(it) } }.commitNow()
        each { detach(it) }
        each { attach(it) } // the rebuilt pages ask the server again, and their views go before the answers come
        each { detach(it) }
        // Records whatever reaches the thread's uncaught exception handler while the answers are
        // handled with no views attached.
        val crashes = mutableListOf<String>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e.toString()) } // on a phone: the app stops
        // Fifty rounds of idling and 20 ms sleeps give the server's answers about a second to
        // arrive and be handled on the main looper.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // Removing the handler lets later failures surface in the normal way.
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<String>(), crashes)
        // Answers that arrive while a page has no view must not leave an error in its view model.
        val overviewModel = pages.first { it is InvitationDetailsFragment }.getViewModel(clazz = InvitationDetailsViewModel::class)
        assertNull("no error for the overview", overviewModel.error.value)

        // Re-attached pages load again and show the session count, the invitation title and the
        // bug list.
        each { attach(it) }
        waitUntil("the sessions") { tabTitle(details, 1) == "Test sessions (1)" }
        val overview = details.page<InvitationDetailsFragment>().requireView()
        waitUntil("the invitation") { overview.findViewById<TextView>(R.id.invitation_title).text == "#11: Shop app: checkout" }
        val bugList = details.page<BugListFragment>()
        val bugs = bugList.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        // The bug list is refreshed only after no page load is in flight. The wait then ends once
        // swipeContainer is visible, and the title count is still 5.
        waitUntil("the next page asked for") { !bugList.getViewModel(clazz = BugListViewModel::class).isLoading }
        pull(bugs)
        waitUntil("the bugs again") { bugs.visibility == View.VISIBLE }
        assertEquals("Bugs (5)", tabTitle(details, 2))
    }

    @Test
    fun aRecycledRowShowsTheNewItemsValuesOnly() {
        // parent is only passed to onCreateViewHolder. rebound builds one holder and binds item 0
        // and then item 1 into it, the way a recycled row is reused.
        val parent = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app) }
        fun <H : RecyclerView.ViewHolder> rebound(adapter: RecyclerView.Adapter<H>) =
            adapter.onCreateViewHolder(parent, 0).also { adapter.onBindViewHolder(it, 0); adapter.onBindViewHolder(it, 1) }.itemView
        // Returns null for any view that is not VISIBLE, so a field hidden by binding reads as
        // null.
        fun text(row: View, id: Int) = row.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

        val listener = object : FeaturesAdapter.FeatureCollapsedListener {
            override fun onFeatureCollapsed(isCollapsed: Boolean, featureId: String) {}
        }
        // Item 0 (Login) has no location or description and item 1 has both. After rebinding, the
        // row shows item 1's values, which must be visible.
        val feature = rebound(FeaturesAdapter(arrayListOf(TestFeature(1, 1, "Login", null, null, false),
            TestFeature(2, 2, "Search", "Top bar", "Finds products", false)), app, listener))
        assertEquals(listOf("Top bar", "Finds products"), listOf(text(feature, R.id.location), text(feature, R.id.description)))

        val os = OperatingSystem(name = "Android")
        // Item 0 has an OS named Android and item 1 none. After rebinding, both os texts are empty
        // rather than keeping item 0's name.
        val reported = rebound(ReportedDevicesAdapter(arrayListOf(ReportedDevice(operatingSystem = os), ReportedDevice()), app))
        val requested = rebound(RequestedDevicesAdapter(arrayListOf(RequestedDevice(requirement = Requirement(operatingSystem = os)),
            RequestedDevice(requirement = Requirement())), app))
        assertEquals(listOf("", ""), listOf(text(reported, R.id.os), text(requested, R.id.os)))
    }

    @Test
    fun lockedInvitationUnlocksWithTheExactSentence() {
        logIn()
        // The default tester's invitation 12 on cycle 102 starts locked.
        val details = openDetails(12, 102)
        val view = details.page<InvitationDetailsFragment>().requireView()
        val tabs = details.findViewById<TabLayout>(R.id.tabLayout)
        waitUntil("the locked view") { view.findViewById<View>(R.id.layout_locked).isShown }
        assertFalse(view.findViewById<View>(R.id.layout_unlocked).isShown)
        // While locked, the bugs and chat tabs (2 and 3) are disabled.
        assertFalse(tabs.getTabAt(2)!!.view.isEnabled || tabs.getTabAt(3)!!.view.isEnabled)
        val unlock = view.findViewById<View>(R.id.unlock)
        val input = view.findViewById<EditText>(R.id.input)
        // unlock is enabled only for the exact sentence; without the final period it stays
        // disabled.
        input.setText("I will not place any orders")
        assertFalse(unlock.isEnabled)
        input.setText("I will not place any orders.")
        assertTrue(unlock.isEnabled)

        unlock.performClick()
        // After unlocking, the access data is shown, both tabs are enabled, and the server's
        // invitation 12 record now has an access_id.
        waitUntil("the unlocked view") { view.findViewById<View>(R.id.password_view).isShown }
        assertFalse(view.findViewById<View>(R.id.layout_locked).isShown)
        assertEquals(listOf("https://preview.news.example", "reader", "news-pass", "Connect through the proxy first."),
            listOf(R.id.url, R.id.username, R.id.password, R.id.instructions).map { view.findViewById<TextView>(it).text.toString() })
        assertTrue(tabs.getTabAt(2)!!.view.isEnabled && tabs.getTabAt(3)!!.view.isEnabled)
        assertTrue(server.state("tester_invitations").first { it["id"].toString() == "12" }["access_id"] != null)
    }

    @Test
    fun sessionStartsCountsDownExtendsEndsAndIsReachedFromTheOtherInvitation() {
        // Ben opens invitation 22 on cycle 102; his other invitation, 21, is used below.
        logIn("token-ben", 2, "Ben Tester")
        val details = openDetails(22, 102)
        val overview = details.page<InvitationDetailsFragment>()
        val view = overview.requireView()
        // Start is clicked only once the session lengths have loaded, so the dialog has its
        // choices.
        val lengths = overview.getViewModel(clazz = TestSessionsViewModel::class).testSessionLengths
        waitUntil("the start card") { view.findViewById<View>(R.id.cv_start).isShown && lengths.value != null }

        view.findViewById<View>(R.id.btn_start_session).performClick()
        var dialog = ShadowDialog.getLatestDialog()
        val choices = dialog.findViewById<GridLayout>(R.id.grid_layout).children.map { it as CheckableButton }.toList()
        assertEquals(listOf("20 min", "30 min", "1 h", "2 h"), choices.map { it.text.toString() })
        // Choosing "1 h" checks only that button, leaving the other three unchecked.
        choices[2].performClick()
        assertEquals(listOf(false, false, true, false), choices.map { it.isChecked })
        dialog.findViewById<EditText>(R.id.annotation).setText("Checked the article page")
        dialog.findViewById<View>(R.id.btn_start).performClick()
        val clock = view.findViewById<TextView>(R.id.active_card_time_left)
        waitUntil("the active card") { view.findViewById<View>(R.id.cv_active).isShown && clock.text.isNotEmpty() }
        val started = seconds(clock.text)
        // One hour is 3600 s, and the first reading lands between 3500 and 3600.
        assertTrue(clock.text.toString(), started in 3500..3600)
        // Advancing the looper clock by 10 s makes the countdown drop by 9 to 11 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(clock.text.toString(), started - seconds(clock.text) in 9..11)
        // The server stored the annotation, length 3600 and invitation 22.
        assertEquals(listOf("Checked the article page", "3600", "22"), listOf("annotations", "length", "tester_invitation_id").map { session()[it].toString() })

        view.findViewById<View>(R.id.btn_extend_session).performClick()
        dialog = ShadowDialog.getLatestDialog()
        // The extend dialog opens with its first choice checked.
        assertTrue((dialog.findViewById<GridLayout>(R.id.grid_layout).getChildAt(0) as CheckableButton).isChecked)
        dialog.findViewById<EditText>(R.id.annotation).setText("Comments need more time")
        dialog.findViewById<View>(R.id.btn_extend).performClick()
        waitUntil("the longer countdown") { seconds(clock.text) > 4000 }
        // Extending takes the length from 3600 to 4800, so the clock shows "1:" hours and 4700 to
        // 4800 seconds. "extention_reason" is the key as the server stores it.
        assertTrue(clock.text.toString(), seconds(clock.text) in 4700..4800 && clock.text.startsWith("1:"))
        assertEquals(listOf("4800", "Comments need more time"), listOf("length", "extention_reason").map { session()[it].toString() })

        // On invitation 21 the inactive card appears while Ben's session runs on 22. Its button
        // finishes this activity and opens details for 22 and 102.
        val other = openDetails(21, 101)
        val otherView = other.page<InvitationDetailsFragment>().requireView()
        waitUntil("the inactive card") { otherView.findViewById<View>(R.id.cv_inactive).isShown }
        otherView.findViewById<View>(R.id.btn_to_active_session).performClick()
        assertTrue(other.isFinishing)
        val next = nextActivity(other)!!
        assertEquals(22 to 102, next.getIntExtra("invitation_id", 0) to next.getIntExtra("test_id", 0))

        view.findViewById<View>(R.id.btn_end_session).performClick()
        dialog = ShadowDialog.getLatestDialog()
        val annotation = dialog.findViewById<EditText>(R.id.annotation)
        // The end dialog is prefilled with the annotation given at start; the edited text replaces
        // it on the server.
        assertEquals("Checked the article page", annotation.text.toString())
        annotation.setText("Checked the article page and the comments")
        dialog.findViewById<View>(R.id.btn_end).performClick()
        waitUntil("the start card again") { view.findViewById<View>(R.id.cv_start).isShown }
        assertFalse(view.findViewById<View>(R.id.cv_active).isShown)
        // Ending marks the session finished, and the overview shows the start card again.
        assertEquals(listOf("finished", "Checked the article page and the comments"),
            listOf("status", "annotations").map { session()[it].toString() })
    }

    @Test
    fun sessionsTabListsTheSessionsExpandsOneAndCountsThemInItsTitle() {
        logIn()
        val details = openDetails(11, 101)
        val list = details.page<TestSessionsFragment>().requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Selecting tab 1 shows the sessions page; its fragment was already found through page().
        details.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        waitUntil("the sessions") { tabTitle(details, 1) == "Test sessions (1)" }
        // A collapsed session row shows its name and length. Clicking it adds the bug and story
        // counts and the tester's notes.
        assertEquals(listOf(listOf("Session 1", "(1 h)")), rows(list).map { texts(it) })
        rows(list)[0].performClick()
        assertEquals(listOf("Session 1", "(1 h)", "Submitted bugs 1", "User stories 0", "What and how did you test?",
            "Tested the checkout with two cards."), texts(rows(list)[0]))

        // Cara's invitation 31 has no sessions: the title shows (0) and empty_view is shown.
        logIn("token-cara", 3, "Cara Tester")
        val empty = openDetails(31, 101)
        val emptyView = empty.page<TestSessionsFragment>().requireView().findViewById<View>(R.id.empty_view)
        waitUntil("the empty view") { tabTitle(empty, 1) == "Test sessions (0)" }
        assertTrue(emptyView.isShown)
    }

    @Test
    fun serverErrorsAndNoInvitationsShowOnTheScreens() {
        // An unknown token makes the server answer with an error whose message the list shows in
        // place of the rows.
        logIn("token-nobody", 9, "Nobody")
        var list = Robolectric.buildActivity(TesterInvitationsActivity::class.java).setup().get()
        var alert = list.findViewById<TextView>(R.id.empty_list_alert)
        waitUntil("the error") { alert.isShown }
        assertEquals("Invalid API token", alert.text.toString())
        assertFalse(list.findViewById<View>(R.id.recyclerView).isShown)

        val seed = File("stubs/server/seed.json").readText()
        // Rewrites Cara's invitation from accepted to declined. The assertTrue checks that the
        // exact seed text matched, so the change really happened.
        val declined = seed.replace("\"id\": 31, \"tester_id\": 3, \"test_cycle_id\": 101, \"status\": \"accepted\"",
            "\"id\": 31, \"tester_id\": 3, \"test_cycle_id\": 101, \"status\": \"declined\"")
        assertTrue(declined != seed)
        server.stop()
        // The new server reads its seed from the temp file named by stubserver.seed, and port 0
        // lets it pick a free port. The property is cleared once it has started, and tester.server
        // then points the app at the new URL.
        System.setProperty("stubserver.seed", File.createTempFile("seed", ".json").apply { writeText(declined) }.path)
        server = StubServer.start(0)
        System.clearProperty("stubserver.seed")
        System.setProperty("tester.server", server.url())
        logIn("token-cara", 3, "Cara Tester")
        list = Robolectric.buildActivity(TesterInvitationsActivity::class.java).setup().get()
        alert = list.findViewById(R.id.empty_list_alert)
        waitUntil("the empty state") { alert.isShown }
        // With no accepted invitation, Cara sees the empty-state text instead of an error.
        assertEquals("You have no invitations right now.", alert.text.toString())

        logIn()
        openDetails(21, 101).page<InvitationDetailsFragment>()
        // The default tester opening Ben's invitation 21 gets the server's not-found message as a
        // toast.
        waitUntil("the error toast") { toast() == "Tester invitation 21 not found" }
    }

    @Test
    fun detailsAndProgressOfAnInvitationFollowTheCyclesUtcDates() {
        val zone = TimeZone.getDefault()
        // A default zone other than UTC makes local times differ from UTC. finally restores the
        // old default even if the check fails.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            checkDetailsAndProgress()
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    private fun checkDetailsAndProgress() {
        // Formats instants as the UTC strings the cycle stores.
        val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        // The cycle started 5 days ago and ends 2 days 1 hour from now.
        val end = now + 2 * day + 3_600_000
        val invitation = TesterInvitation(testCycle = TestCycle(testingType = "usability",
            startAt = utc.format(now - 5 * day), endAt = utc.format(end)))
        val local = Calendar.getInstance().apply { timeInMillis = end }
        // "Ends in" shows the whole days left (2) and the end's clock time in the default zone,
        // which the Calendar reads.
        assertEquals("Usability | Ends in 2d %02d:%02d".format(local[Calendar.HOUR_OF_DAY], local[Calendar.MINUTE]),
            invitation.getDetails())
        // A span of 7 days 1 hour gives 7, and 5 days passed gives 5, both in whole days.
        assertEquals(7 to 5, invitation.getProgress())

        val undated = TesterInvitation(testCycle = TestCycle(testingType = "usability", startAt = null, endAt = ""))
        // With a null start and an empty end, the details fall back to the raw testing type as
        // stored, and progress is 0 to 0.
        assertEquals("usability", undated.getDetails())
        assertEquals(0 to 0, undated.getProgress())
    }
}
