/*
 * Caches the child views of one RecyclerView row, found once by id when the holder is built, so
 * binding code can set them without searching again.
 */
package io.test.android.reproductions

import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import io.test.android.R

class PendingInvitationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Lookups run in the constructor, and these properties are non-null, so a layout without one
     * of these ids fails here.
     */
    val bugSeverity: AppCompatImageView = view.findViewById(R.id.bugSeverity)
    val bugTitle: TextView = view.findViewById(R.id.bugTitle)
    val bugProductType: TextView = view.findViewById(R.id.bugProductType)
    val viewForeground: GridLayout = view.findViewById(R.id.viewForeground)
}
