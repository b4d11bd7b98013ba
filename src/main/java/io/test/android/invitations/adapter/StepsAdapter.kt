/*
 * Shows a list of step strings as numbered rows: onCreateViewHolder inflates the bug_step layout
 * into an inner holder, and onBindViewHolder passes the position and step text to its bind, which
 * fills a bullet and a content view.
 */
package io.test.android.invitations.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import io.test.android.R

class StepsAdapter(
    private val steps: ArrayList<String>,
    val context: Context
) : RecyclerView.Adapter<StepsAdapter.StepsViewHolder>() {

    override fun getItemCount(): Int {
        return steps.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StepsViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        return StepsViewHolder(layoutInflater, parent)
    }

    override fun onBindViewHolder(
        holder: StepsAdapter.StepsViewHolder,
        position: Int
    ) {
        val step: String = steps[position]
        holder.bind(position, step)
    }

    inner class StepsViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.bug_step, parent, false)) {
        /**
         * Both views are nullable, so bind leaves a missing view untouched instead of failing.
         */
        private val bullet: AppCompatTextView? =
            itemView.findViewById(R.id.bug_step_bullet)

        private val content: AppCompatTextView? =
            itemView.findViewById(R.id.bug_step_content)

        fun bind(position: Int, step: String) {
            // Positions start at zero, so the first step is numbered 1.
            bullet?.text = (position + 1).toString()
            content?.text = step
        }
    }
}
