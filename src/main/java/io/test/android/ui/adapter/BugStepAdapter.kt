package io.test.android.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import io.test.android.R

/**
 * Adapter implementation to populate the Bug Reproduction Steps List Views following a simple
 * array with String for each Step entry.
 *
 * [context] the context the adapter is used in
 * [steps] an ArrayList of strings with the steps entered by the User to reproduce a bug.
 */
class BugStepAdapter(context: Context,
                     val steps: ArrayList<String>)
    : ArrayAdapter<String>(context, R.layout.bug_step, steps) {

    /**
     * The adapter reads rows from steps, so a change to that list shows up only after the adapter
     * is told its data changed.
     */
    private val TAG = BugStepAdapter::class.simpleName

    override fun getItem(position: Int): String {
        return steps[position]
    }

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        // A recycled row is reused as is, and a new row is inflated only when the list has none to
        // give.
        var v = view ?: LayoutInflater.from(context).inflate(R.layout.bug_step, parent, false)
        val currentStep = getItem(position)

        val bullet = v.findViewById<TextView>(R.id.bug_step_bullet)
        // Numbers are 1-based, so position 0 shows "1".
        bullet.text = (position+1).toString()

        val stepContent = v.findViewById<TextView>(R.id.bug_step_content)
        stepContent.text = currentStep

        return v
    }
}
