/*
 * Shows test sessions as expandable rows and lets callers clear the list or append to it. Each
 * row's holder writes the session number, a bracketed duration, bug and user-story counts and the
 * annotation into views looked up once, then sets the expandable part from the session's
 * isCollapsed flag. Tapping a row flips that flag on the model itself and redraws the part, so the
 * state survives scrolling and rebinding. The list is a public var, and clearTestSessions and
 * addTestSessions both change it and notify the adapter.
 */
package io.test.android.invitations.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView

import io.test.android.R
import io.test.android.data.model.TestSession
import io.test.android.util.DateTimeHelper

class TestSessionsAdapter(
    var testSessions: MutableList<TestSession>,
    val context: Context
) : RecyclerView.Adapter<TestSessionsAdapter.TestSessionsViewHolder>() {

    override fun getItemCount(): Int {
        return testSessions.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TestSessionsViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        return TestSessionsViewHolder(layoutInflater, parent)
    }

    override fun onBindViewHolder(
        holder: TestSessionsAdapter.TestSessionsViewHolder,
        position: Int
    ) {
        val session: TestSession = testSessions[position]
        holder.bind(session)
    }

    inner class TestSessionsViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ) : RecyclerView.ViewHolder(
        inflater.inflate(
            R.layout.list_item_test_session,
            parent,
            false
        )
    ) {

        private val title: AppCompatTextView? = itemView.findViewById(R.id.title)

        private val duration: AppCompatTextView? = itemView.findViewById(R.id.duration)

        private val bugs: AppCompatTextView? = itemView.findViewById(R.id.bugs)

        private val stories: AppCompatTextView? = itemView.findViewById(R.id.stories)

        private val annotation: AppCompatTextView? = itemView.findViewById(R.id.annotation)

        private val annotationTitle: AppCompatTextView? =
            itemView.findViewById(R.id.annotation_title)

        private val collapseIcon: AppCompatImageView? = itemView.findViewById(R.id.collapse)

        private val collapsedView: LinearLayoutCompat? = itemView.findViewById(R.id.collapsed_view)

        fun bind(testSession: TestSession) {
            // The title counts from 1 using the holder's current adapter position, not any field
            // of the session.
            title?.text = "Session ${adapterPosition + 1}"

            // A null length leaves time null, which sets the duration text to null and so clears a
            // recycled row.
            val time = testSession.length?.let { seconds ->
                DateTimeHelper.secondsToMinutesOrHours(seconds)
            }
            duration?.text = time?.let { "($it)" }

            bugs?.text =
                context.getString(R.string.submitted_bugs) + " ${testSession.bugCount}"

            stories?.text =
                context.getString(R.string.user_stories) + " ${testSession.userStoryCount}"

            // Null, empty and whitespace-only annotations all count as no comment and hide the
            // annotation view.
            if (testSession.annotations.isNullOrBlank()) {
                annotationTitle?.text = context.getString(R.string.no_comment_left)
                annotation?.visibility = View.GONE
            } else {
                annotationTitle?.text =
                    context.getString(R.string.what_and_how_did_you_test)
                annotation?.visibility = View.VISIBLE
                annotation?.text = testSession.annotations
            }
            // Applied on every bind so a recycled row takes this session's state, not the previous
            // one's.
            collapseView(testSession)

            // The listener is replaced on each bind and captures this session, so a tap toggles
            // the right model.
            itemView.setOnClickListener {
                testSession.isCollapsed = !testSession.isCollapsed
                collapseView(testSession)
            }
        }

        fun collapseView(testSession: TestSession) {
            // A true flag shows the section with an up arrow; false hides it with a down arrow.
            if (testSession.isCollapsed) {
                collapseIcon?.setImageResource(R.drawable.ic_arrow_up)
                collapsedView?.visibility = View.VISIBLE
            } else {
                collapseIcon?.setImageResource(R.drawable.ic_arrow_down)
                collapsedView?.visibility = View.GONE
            }
        }
    }

    fun clearTestSessions() {
        testSessions.clear()
        notifyDataSetChanged()
    }

    fun addTestSessions(list: List<TestSession>) {
        if (list.isEmpty()) return
        // The old size is the first new index: with 5 sessions and 3 added, rows 5 to 7 are
        // reported inserted.
        val lastPos = testSessions.size
        testSessions.addAll(list)
        notifyItemRangeInserted(lastPos, list.size)
    }
}
