/*
 * Debounces EditText input on a main-thread Handler and turns substrings of a TextView's text into
 * clickable spans.
 */
package io.test.android

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView

/**
 * Calls [onText] with the text of [editText] once it has not changed for [delay] milliseconds.
 */
fun afterTextChangedDebounce(editText: EditText, delay: Long, onText: (String) -> Unit) {
    val handler = Handler(Looper.getMainLooper())
    var pending: Runnable? = null
    editText.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            // Each change cancels the callback still pending, so only the last text within delay
            // ms reaches onText. For example, with keys typed 100 ms apart and a delay of 300,
            // onText fires once, 300 ms after the last key.
            pending?.let { handler.removeCallbacks(it) }
            val text = s?.toString() ?: ""
            pending = Runnable { onText(text) }.also { handler.postDelayed(it, delay) }
        }
    })
}

/**
 * Makes each given part of the text clickable, calling its listener.
 */
fun TextView.makeLinks(vararg links: Pair<String, View.OnClickListener>) {
    val spannable = SpannableString(text)
    for ((part, listener) in links) {
        // Only the first occurrence of each part is linked, and a part that is not in the text is
        // skipped.
        val start = text.toString().indexOf(part)
        if (start < 0) continue
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                listener.onClick(widget)
            }
        }, start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // Without LinkMovementMethod the spans are drawn but taps never reach onClick.
    movementMethod = LinkMovementMethod.getInstance()
    setText(spannable, TextView.BufferType.SPANNABLE)
}
