// Stand-in for Anko's listener helpers (org.jetbrains.anko.sdk27.coroutines, anko-sdk27-coroutines), which no registry
// serves: only the members this app calls. The handlers run on the thread of the event (the main thread).
package org.jetbrains.anko.sdk27.coroutines

import android.text.Editable
import android.text.TextWatcher
import android.widget.RadioGroup
import android.widget.TextView

fun RadioGroup.onCheckedChange(handler: (group: RadioGroup?, checkedId: Int) -> Unit) {
    // The handler is called directly, not launched as a coroutine as Anko does.
    setOnCheckedChangeListener { group, checkedId -> handler(group, checkedId) }
}

fun TextView.textChangedListener(init: __TextWatcher.() -> Unit) {
    val listener = __TextWatcher()
    listener.init()
    addTextChangedListener(listener)
}

class __TextWatcher : TextWatcher {
    private var afterTextChangedListener: ((Editable?) -> Unit)? = null

    fun afterTextChanged(listener: (Editable?) -> Unit) {
        afterTextChangedListener = listener
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        afterTextChangedListener?.invoke(s)
    }
}
