/*
 * Lists bug reproduction invitations with a severity icon, the bug title and the product type. A
 * tap on the row foreground goes to clickListener, and a tap on the decline button goes to
 * declineListener. The adapter changes the ArrayList it is given and pairs each change with the
 * matching notify call. isLoading is state the activity sets and reads to gate paging; the adapter
 * itself never reads it.
 */
package io.test.android.reproductions

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.test.android.R
import io.test.android.data.model.BugReproductionInvitation
import io.test.android.getSeverityIcon
import io.test.android.invitations.adapter.getDrawable

class BugReproductionsAdapter(
    val invitations: ArrayList<BugReproductionInvitation>,
    val context: Context,
    val clickListener: ((BugReproductionInvitation) -> Unit),
    val declineListener: ((BugReproductionInvitation) -> Unit)
) : RecyclerView.Adapter<PendingInvitationViewHolder>() {

    var isLoading: Boolean = false

    override fun getItemCount(): Int {
        return invitations.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PendingInvitationViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_item_bug_reproduction, parent, false)
        return PendingInvitationViewHolder(view)
    }

    override fun onBindViewHolder(holder: PendingInvitationViewHolder, position: Int) {
        val invitation = invitations[position]

        // An invitation without a bug passes an empty severity, and its title and product type
        // show as empty.
        val severityIcon = getSeverityIcon(invitation.bug?.severity ?: "")
        holder.bugSeverity.imageTintList = ColorStateList.valueOf(Color.parseColor(severityIcon.second))
        holder.bugSeverity.setImageDrawable(getDrawable(context, "ic_${severityIcon.first}"))
        holder.bugTitle.text = invitation.bug?.title
        holder.bugProductType.text = invitation.bug?.product?.appType

        holder.viewForeground.setOnClickListener {
            clickListener(invitation)
        }

        // Both listeners are set on every bind, so a recycled row acts on the invitation it now
        // shows.
        holder.itemView.findViewById<View>(R.id.declineButton).setOnClickListener {
            declineListener(invitation)
        }
    }

    fun addInvitations(list: List<BugReproductionInvitation>) {
        if (list.isEmpty()) return
        val lastPos = invitations.size
        invitations.addAll(list)
        notifyItemRangeInserted(lastPos, list.size)
    }

    /**
     * Removes the first row with this id. An id that is not listed does nothing, for example after
     * a refresh has cleared the list.
     */
    fun removeInvitation(id: Int) {
        val position = invitations.indexOfFirst { it.id == id }
        if (position >= 0) {
            invitations.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clearInvitations() {
        invitations.clear()
        notifyDataSetChanged()
    }
}
