/*
 * Small helpers for reading nullable JSON fields and for dismissing the soft keyboard.
 */
package io.test.android.util

import android.app.Activity
import android.content.Context.INPUT_METHOD_SERVICE
import android.view.inputmethod.InputMethodManager
import org.json.JSONObject

object Util {
    /**
     * JSONObject.isNull is true both for a missing key and for an explicit JSON null, so either
     * case returns null.
     */
    fun getStringOrNull(jsonObject: JSONObject, attr : String) : String?{
        return if (jsonObject.isNull(attr)) null else jsonObject.getString(attr)
    }

    fun getLongOrNull(jsonObject: JSONObject, attr : String) : Long?{
        return if (jsonObject.isNull(attr)) null else jsonObject.getLong(attr)
    }

    fun hideKeyboard(activity: Activity?) {
        if(activity==null) return
        // With no focused view there is no window token, so nothing is hidden.
        val view = activity.currentFocus
        view?.let {
            val inputMethodManager = activity.getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
            inputMethodManager?.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }
}
