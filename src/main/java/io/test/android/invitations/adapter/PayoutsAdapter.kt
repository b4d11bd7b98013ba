/*
 * Fills one row per tester payout with its capitalized type, amount text and a tinted severity
 * icon, looking up each row's views through findViewById on itemView at every bind rather than
 * through holder fields.
 */
package io.test.android.invitations.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import io.test.android.R
import io.test.android.data.model.TesterPayout
import io.test.android.getSeverityIcon
import java.util.Locale

/**
 * Displays list of payouts, severity type and amount will be displayed.
 */
class PayoutsAdapter(private val payouts: ArrayList<TesterPayout>,
                     val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        return payouts.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.list_item_payout, parent, false)
        return PayoutsViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val payout = payouts[position]
        // Only the first character is upper-cased, by the default locale, so "critical" becomes
        // "Critical".
        holder.itemView.findViewById<AppCompatTextView>(R.id.bug_type).text =
            payout.type.capitalize(Locale.getDefault())
        holder.itemView.findViewById<AppCompatTextView>(R.id.amount).text = payout.amount

        // Strips the prefix, so "icon-high" becomes "high" before the severity lookup.
        val icon =
            getSeverityIcon(payout.icon_name.replace("icon-", ""))
        val drawable = getDrawable(context, "ic_${icon.first}")
        holder.itemView.findViewById<AppCompatImageView>(R.id.type_icon).setImageDrawable(drawable)
        // Color.parseColor throws IllegalArgumentException if the second value is not a color
        // string it can parse.
        holder.itemView.findViewById<AppCompatImageView>(R.id.type_icon).imageTintList =
            ColorStateList.valueOf(
                Color.parseColor(icon.second)
            )
    }
}
