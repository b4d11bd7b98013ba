/*
 * Holds a payout row's type, icon, amount and reproduction views, each found once when the holder
 * is made; PayoutsAdapter creates this holder for every row it inflates.
 */
package io.test.android.invitations.adapter

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import io.test.android.R

class PayoutsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    public val bugType: AppCompatTextView = view.findViewById(R.id.bug_type)
    public val typeIcon: AppCompatImageView = view.findViewById(R.id.type_icon)
    public val amount: AppCompatTextView = view.findViewById(R.id.amount)
    public val reproduction: AppCompatTextView = view.findViewById(R.id.reproduction)
}
