/*
 * Shows bugs in a RecyclerView, one row per bug with a tinted severity icon and its title, and
 * passes row taps to clickListener. The adapter holds and changes the very ArrayList it is given,
 * so the caller's list follows clearBugs and addBugs. Each change is followed by a notify call so
 * the view redraws.
 */
package io.test.android.invitations.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import io.test.android.R
import io.test.android.data.model.Bug
import io.test.android.getSeverityIcon

class BugListAdapter(
    val bugs: ArrayList<Bug>,
    val context: Context,
    val clickListener: ((Bug) -> Unit)
) : RecyclerView.Adapter<BugListAdapter.BugViewHolder>() {

    override fun getItemCount(): Int {
        return bugs.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BugViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        return BugViewHolder(layoutInflater, parent)
    }

    override fun onBindViewHolder(holder: BugViewHolder, position: Int) {
        val bug: Bug = bugs[position]
        holder.bind(bug)
    }

    inner class BugViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_item_bug, parent, false)) {

        private val severity: AppCompatImageView? = itemView.findViewById(R.id.bugSeverity)

        private val title: AppCompatTextView? = itemView.findViewById(R.id.bugTitle)

        /**
         * The pair from getSeverityIcon is used twice: first goes into the drawable name
         * "ic_<first>", and second is parsed as a color for the tint. Color.parseColor throws
         * IllegalArgumentException on a string it cannot read.
         */
        fun bind(bug: Bug) {
            val severityIcon = getSeverityIcon(bug.severity)
            severity?.imageTintList = ColorStateList.valueOf(Color.parseColor(severityIcon.second))
            severity?.setImageDrawable(getDrawable(context, "ic_${severityIcon.first}"))

            title?.text = bug.title

            // The listener is set on every bind, so a recycled row reports the bug it shows now,
            // not the one it showed first.
            itemView.setOnClickListener {
                clickListener(bug)
            }
        }
    }

    fun clearBugs() {
        bugs.clear()
        notifyDataSetChanged()
    }

    /**
     * An empty list returns early, so no empty range is announced. With 3 bugs shown and 2 added,
     * positions 3 and 4 are reported as inserted.
     */
    fun addBugs(list: List<Bug>) {
        if (list.isEmpty()) return
        val lastPos = bugs.size
        bugs.addAll(list)
        notifyItemRangeInserted(lastPos, list.size)
    }
}
