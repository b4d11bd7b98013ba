/*
 * Hosts a four-page tab screen for one invitation: overview, test sessions, bugs and chat. A
 * FragmentStatePagerAdapter builds each page's fragment and passes in this activity as its
 * listener. The fragments report titles, counts and access changes back through the listener
 * callbacks, which rewrite tab labels and header views. Header buttons are routed the other way,
 * to the fragment behind the current tab, and each page change switches which header controls are
 * visible.
 */
package io.test.android.invitations

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import io.test.android.R
import io.test.android.invitations.fragment.BugListFragment
import io.test.android.invitations.fragment.ChatRoomFragment
import io.test.android.invitations.fragment.InvitationDetailsFragment
import io.test.android.invitations.fragment.TestSessionsFragment
import io.test.android.ui.helper.ScrollableViewPager
import io.test.android.util.Util

/**
 * Page count for both the adapter and offscreenPageLimit. The TAB_ indices below must match the
 * order of getItem and getPageTitle, because setupWithViewPager builds the tabs from the adapter.
 */
private const val PAGES_COUNT = 4
private const val TAB_OVERVIEW = 0
private const val TAB_SESSIONS = 1
private const val TAB_BUGS = 2
private const val TAB_CHAT = 3

class InvitationDetailsActivity : FragmentActivity(),
    ChatRoomFragment.ChatEventsListener,
    InvitationDetailsFragment.InvitationDetailsListener,
    BugListFragment.BugCountListener,
    TestSessionsFragment.TestCycleCountListener
{
    // Assigned later in onCreate than the click listeners that read it. This works because those
    // listeners run only on a click, after onCreate has finished.
    private lateinit var pager: ScrollableViewPager

    override fun  onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_invitation_details)

        findViewById<AppCompatImageButton>(R.id.button_back).setOnClickListener {
            onBackPressed()
        }

        // On both the overview and sessions tabs, payout goes to the overview fragment, found at
        // index TAB_OVERVIEW of the fragment manager's list. If another fragment sits at that
        // index, the cast throws ClassCastException. On other tabs the click does nothing.
        findViewById<AppCompatImageView>(R.id.payout).setOnClickListener {
            when(pager.currentItem) {
                TAB_OVERVIEW, TAB_SESSIONS -> {
                    (supportFragmentManager.fragments[TAB_OVERVIEW] as InvitationDetailsFragment)
                        .onPayoutClick()
                }
            }
        }

        // Routed the same way as payout: to the overview fragment's onDevicesClick on tabs 0 and
        // 1, and ignored on tabs 2 and 3.
        findViewById<AppCompatImageView>(R.id.devices).setOnClickListener {
            when(pager.currentItem) {
                TAB_OVERVIEW, TAB_SESSIONS -> {
                    (supportFragmentManager.fragments[TAB_OVERVIEW] as InvitationDetailsFragment)
                        .onDevicesClick()
                }
            }
        }

        // Only the bugs tab reacts. It looks up the fragment list by the current page index and
        // expects a BugListFragment at that index.
        findViewById<AppCompatImageButton>(R.id.filter).setOnClickListener {
            when(pager.currentItem) {
                TAB_BUGS -> {
                    (supportFragmentManager.fragments[pager.currentItem] as BugListFragment)
                        .onFilterClick()
                }
            }
        }

        pager = findViewById(R.id.pager)
        // A limit of 4 keeps every page's fragment alive rather than only its neighbours, so the
        // index lookups in the click handlers can find pages that are not adjacent.
        pager.offscreenPageLimit = PAGES_COUNT
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Sets the header for the chosen tab. Overview and sessions show payout and devices,
            // bugs shows only the filter, and chat shows only the online-users text. The keyboard
            // is then hidden, for example after typing on the chat page.
            override fun onPageSelected(position: Int) {
                when(position) {
                    TAB_OVERVIEW -> {
                        findViewById<AppCompatImageView>(R.id.payout).visibility = View.VISIBLE
                        findViewById<AppCompatImageView>(R.id.devices).visibility = View.VISIBLE
                        findViewById<AppCompatImageButton>(R.id.filter).visibility = View.GONE
                        findViewById<AppCompatTextView>(R.id.users_online).visibility = View.GONE
                    }
                    TAB_SESSIONS -> {
                        findViewById<AppCompatImageView>(R.id.payout).visibility = View.VISIBLE
                        findViewById<AppCompatImageView>(R.id.devices).visibility = View.VISIBLE
                        findViewById<AppCompatImageButton>(R.id.filter).visibility = View.GONE
                        findViewById<AppCompatTextView>(R.id.users_online).visibility = View.GONE
                    }
                    TAB_BUGS -> {
                        findViewById<AppCompatImageView>(R.id.payout).visibility = View.GONE
                        findViewById<AppCompatImageView>(R.id.devices).visibility = View.GONE
                        findViewById<AppCompatImageButton>(R.id.filter).visibility = View.VISIBLE
                        findViewById<AppCompatTextView>(R.id.users_online).visibility = View.GONE
                    }
                    TAB_CHAT -> {
                        findViewById<AppCompatImageView>(R.id.payout).visibility = View.GONE
                        findViewById<AppCompatImageView>(R.id.devices).visibility = View.GONE
                        findViewById<AppCompatImageButton>(R.id.filter).visibility = View.GONE
                        findViewById<AppCompatTextView>(R.id.users_online).visibility = View.VISIBLE
                    }
                }
                Util.hideKeyboard(this@InvitationDetailsActivity)
            }
            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // The adapter is created with the activity's own fragment manager, which is the same list
        // the click handlers index into.
        val pagerAdapter = InvitationDetailsPagerAdapter(supportFragmentManager)
        pager.adapter = pagerAdapter
        pager.currentItem = TAB_OVERVIEW
        val layout = findViewById<TabLayout>(R.id.tabLayout)
        // Replaces the TabLayout's tabs with one per adapter page, titled from getPageTitle. Count
        // labels set later overwrite these titles.
        layout.setupWithViewPager(pager)
    }

    override fun onTitleChanged(title: String) {
        findViewById<AppCompatTextView>(R.id.tv_title).text = title
    }

    // Without access, the bugs and chat tabs are disabled and dimmed to half alpha, and hasAccess
    // is passed to the pager's setPagingEnabled. With access, they return to full alpha. The
    // overview and sessions tabs are not changed.
    override fun onAccessChanged(hasAccess: Boolean) {
        val layout = findViewById<TabLayout>(R.id.tabLayout)
        layout.getTabAt(TAB_BUGS)?.view?.isEnabled = hasAccess
        layout.getTabAt(TAB_CHAT)?.view?.isEnabled = hasAccess
        if (hasAccess) {
            layout.getTabAt(TAB_BUGS)?.view?.setAlpha(1f)
            layout.getTabAt(TAB_CHAT)?.view?.setAlpha(1f)
        }
        else {
            layout.getTabAt(TAB_BUGS)?.view?.setAlpha(0.5f)
            layout.getTabAt(TAB_CHAT)?.view?.setAlpha(0.5f)
        }
        pager.setPagingEnabled(hasAccess)
    }

    override fun onTestCycleCountChanged(count: Int) {
        val layout = findViewById<TabLayout>(R.id.tabLayout)
        // Appends the count to the localized label; for example, a count of 5 gives the sessions
        // string followed by " (5)".
        layout.getTabAt(TAB_SESSIONS)?.text = getString(R.string.test_sessions) + " (" + count + ")"
    }

    override fun onBugCountChanged(count: Int) {
        val layout = findViewById<TabLayout>(R.id.tabLayout)
        layout.getTabAt(TAB_BUGS)?.text = getString(R.string.bugs) + " (" + count + ")"
    }

    // The text arrives already formatted and is shown as is. It is visible only while the chat tab
    // is selected.
    override fun onUsersCountChanged(countText: String) {
        findViewById<AppCompatTextView>(R.id.users_online).text = countText
    }

    override fun onMessagesCountChanged(count: Int) {
        val layout = findViewById<TabLayout>(R.id.tabLayout)
        layout.getTabAt(TAB_CHAT)?.text = getString(R.string.chat) + " (" + count + ")"
    }

    private inner class InvitationDetailsPagerAdapter: FragmentStatePagerAdapter {
        /**
         * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches RESUMED,
         * while the other kept pages stop at STARTED.
         */
        constructor(fragmentManager: FragmentManager) : super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)

        override fun getCount(): Int {
            return PAGES_COUNT
        }

        /**
         * Any position other than 0, 1 or 2 falls to the else branch and yields the chat fragment.
         * In practice that is only position 3, since getCount returns 4.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                TAB_OVERVIEW -> InvitationDetailsFragment.newInstance(this@InvitationDetailsActivity)
                TAB_SESSIONS -> TestSessionsFragment.newInstance(this@InvitationDetailsActivity)
                TAB_BUGS -> BugListFragment.newInstance(this@InvitationDetailsActivity)
                else -> ChatRoomFragment.newInstance(this@InvitationDetailsActivity)
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                TAB_OVERVIEW -> getString(R.string.overview)
                TAB_SESSIONS  -> getString(R.string.test_sessions)
                TAB_BUGS -> getString(R.string.bugs)
                else -> getString(R.string.chat)
            }
        }
    }
}
