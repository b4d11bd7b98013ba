// Stand-in for Anko's view properties (org.jetbrains.anko, anko-sdk27), which no registry serves: only the members this app calls.
package org.jetbrains.anko

import android.view.View
import android.widget.TextView

/**
 * Readable here, unlike Anko's.
 */
var View.horizontalPadding: Int
    get() = paddingLeft
    set(value) = setPadding(value, paddingTop, value, paddingBottom)

var View.verticalPadding: Int
    get() = paddingTop
    set(value) = setPadding(paddingLeft, value, paddingRight, value)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
