@file:JvmName("TesterInvitationsAdapterKt")

package io.test.android.invitations.adapter

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.core.app.ActivityCompat

import java.util.Locale

// Looks up a drawable resource by name ("-" becomes "_", first letter lower-cased); null if none is found.
fun getDrawable(context: Context, name: String?): Drawable? {
    val resources = context.resources
    val id = resources.getIdentifier(name?.replace("-", "_")?.decapitalize(Locale.ROOT), "drawable", context.packageName)
    return try {
        ActivityCompat.getDrawable(context, id)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
