/*
 * Shows title and text pairs in a RecyclerView; each row starts collapsed, and a tap on the row
 * shows or hides the text and swaps the arrow icon. Whether a row is open lives only in its view's
 * visibility, not in the list of pairs.
 */
package io.test.android.invitations.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import io.test.android.R

/**
 * Titled texts (goal, out of scope, additional requirements) that expand and collapse on tap.
 */
class CollapsedTextAdapter(
    private val texts: ArrayList<Pair<String, String?>>,
    val context: Context
) : RecyclerView.Adapter<CollapsedTextAdapter.CollapsedTextViewHolder>() {

    override fun getItemCount(): Int {
        return texts.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollapsedTextViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        return CollapsedTextViewHolder(layoutInflater, parent)
    }

    override fun onBindViewHolder(holder: CollapsedTextViewHolder, position: Int) {
        val text = texts[position]
        holder.bind(text)
    }

    inner class CollapsedTextViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_item_collapsed_text, parent, false)) {

        private val title: AppCompatTextView? = itemView.findViewById(R.id.collapsed_title)

        private val collapseIcon: AppCompatImageView? = itemView.findViewById(R.id.collapse)

        private val collapsedText: AppCompatTextView? = itemView.findViewById(R.id.collapsed_text)

        /**
         * Every bind resets the row to collapsed with the down arrow, so a rebound or recycled row
         * never keeps the open state of the item it showed before. A null second value leaves the
         * hidden text empty.
         */
        fun bind(text: Pair<String, String?>) {
            title?.text = text.first
            collapsedText?.text = text.second

            collapseIcon?.setImageResource(R.drawable.ic_arrow_down)
            collapsedText?.visibility = View.GONE

            itemView.setOnClickListener {
                // In this branch collapsedText is known to be non-null, because its visibility
                // equalled VISIBLE, so the next lines can skip the safe call on it. If the view is
                // missing, the comparison is false and the else branch runs as safe calls.
                if (collapsedText?.visibility == View.VISIBLE) {
                    collapseIcon?.setImageResource(R.drawable.ic_arrow_down)
                    collapsedText.visibility = View.GONE
                } else {
                    collapseIcon?.setImageResource(R.drawable.ic_arrow_up)
                    collapsedText?.visibility = View.VISIBLE
                }
            }
        }
    }
}
