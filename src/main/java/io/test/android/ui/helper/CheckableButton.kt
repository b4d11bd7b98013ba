/*
 * Keeps a checked flag on a text view. Each click flips the flag before the normal click handling
 * runs, and each real change refreshes the drawable state and then notifies the listener.
 */
package io.test.android.ui.helper

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

/**
 * A tag-like button that toggles its checked state on click and shows it through android:state_checked.
 */
class CheckableButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    interface OnCheckedChangeListener {
        fun onCheckedChanged(button: CheckableButton?, isChecked: Boolean)
    }

    private var onCheckedChangeListener: OnCheckedChangeListener? = null

    var isChecked: Boolean = false
        set(value) {
            // Setting the same value does nothing, so the listener hears only real changes.
            if (field == value) return
            field = value
            refreshDrawableState()
            onCheckedChangeListener?.onCheckedChanged(this, value)
        }

    init {
        isClickable = true
    }

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        onCheckedChangeListener = listener
    }

    override fun performClick(): Boolean {
        // The flag is flipped first, so click listeners already see the new state.
        isChecked = !isChecked
        return super.performClick()
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One extra slot is reserved for state_checked, which mergeDrawableStates writes into the
        // array's free space.
        val state = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            View.mergeDrawableStates(state, intArrayOf(android.R.attr.state_checked))
        }
        return state
    }
}
