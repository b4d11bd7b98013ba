/*
 * Builds a section chooser for the dashboard screens. buildDrawer gives the toolbar a navigation
 * icon whose click shows a single-choice dialog of four fixed entries, with the entry whose id
 * equals selectedItemId pre-checked. Picking another entry starts that activity and finishes the
 * current one.
 */
package io.test.android.ui.helper

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import androidx.appcompat.widget.Toolbar
import io.test.android.R
import io.test.android.confirmations.BugFixConfirmationsActivity
import io.test.android.invitations.TesterInvitationsActivity
import io.test.android.profile.ReferralActivity
import io.test.android.reproductions.ReproductionsActivity

/**
 * The drawer between the dashboard sections: the toolbar's navigation icon opens the list of sections, the current one
 * ([selectedItemId]) marked; choosing another one opens it in place of the current screen.
 */
object Navigation {

    private class Item(val id: Long, val title: String, val target: Class<out Activity>)

    fun buildDrawer(activity: Activity, toolbar: Toolbar?, selectedItemId: Long = -1L) {
        /**
         * Without a toolbar nothing is attached.
         */
        if (toolbar == null) return

        /**
         * Ids 1 to 4 identify the sections; the default -1 matches none, so indexOfFirst gives -1
         * and no row is checked.
         */
        val items = listOf(
            Item(1L, "Bug reproductions", ReproductionsActivity::class.java),
            Item(2L, activity.getString(R.string.navigation_bar_title_bug_fix_confirmations), BugFixConfirmationsActivity::class.java),
            Item(3L, activity.getString(R.string.navigation_bar_title_invitations), TesterInvitationsActivity::class.java),
            Item(4L, activity.getString(R.string.navigation_bar_title_referrals), ReferralActivity::class.java)
        )

        toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size)
        /**
         * Tests find the toolbar's menu button through this content description.
         */
        toolbar.setNavigationContentDescription("Menu")
        toolbar.setNavigationOnClickListener {
            AlertDialog.Builder(activity)
                .setSingleChoiceItems(
                    items.map { it.title }.toTypedArray(),
                    items.indexOfFirst { it.id == selectedItemId }
                ) { dialog, which ->
                    dialog.dismiss()
                    val item = items[which]
                    // Picking the current section only closes the dialog.
                    if (item.id != selectedItemId) {
                        activity.startActivity(Intent(activity, item.target))
                        activity.finish()
                    }
                }
                .show()
        }
    }
}
