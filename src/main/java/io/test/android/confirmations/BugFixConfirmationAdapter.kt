/*
 * Lists bug fix confirmations, picking a running or a pending row from the running execution's
 * status. addBugFixConfirmations records an absolute expiry per confirmation id, computed from the
 * server's timeLeft seconds. Binding a running row starts a one-second countdown against that
 * expiry. When the countdown finishes, the item's running execution is cleared and the row is
 * rebound as pending. Recycling a row cancels its timer.
 */
package io.test.android.confirmations

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.test.android.R
import io.test.android.data.model.BugFixConfirmation
import io.test.android.getSeverityIcon
import io.test.android.invitations.adapter.getDrawable
import io.test.android.util.DateTimeHelper

private const val VIEW_TYPE_PENDING = 0
private const val VIEW_TYPE_RUNNING = 1

class BugFixConfirmationAdapter(
    val bugFixConfirmations: ArrayList<BugFixConfirmation>,
    val context: Context,
    val clickListener: ((BugFixConfirmation) -> Unit)
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var isLoading: Boolean = false

    // Expiry (millis) of each running execution, counted from when the list was loaded
    private val expiries = HashMap<Int, Long>()

    override fun getItemCount(): Int {
        return bugFixConfirmations.size
    }

    override fun getItemViewType(position: Int): Int {
        val runningExecution = bugFixConfirmations[position].runningExecution
        // A running execution with any status other than "running" still shows as pending.
        return if (runningExecution != null && runningExecution.status == "running") VIEW_TYPE_RUNNING else VIEW_TYPE_PENDING
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return if (viewType == VIEW_TYPE_RUNNING) {
            RunningExecutionViewHolder(inflater.inflate(R.layout.list_item_running_execution, parent, false))
        } else {
            PendingBugFixConfirmationViewHolder(inflater.inflate(R.layout.list_item_pending_bug_fix_confirmation, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val bugFixConfirmation = bugFixConfirmations[position]
        // The listener is set again on every bind, so a reused view reports the item now bound to
        // it.
        holder.itemView.setOnClickListener {
            clickListener(bugFixConfirmation)
        }

        // A missing bug or severity maps to the fallback bug icon with the grey tint.
        val severityIcon = getSeverityIcon(bugFixConfirmation.bug?.severity ?: "")
        val severityTint = ColorStateList.valueOf(Color.parseColor(severityIcon.second))
        val severityDrawable = getDrawable(context, "ic_${severityIcon.first}")

        when (holder) {
            is RunningExecutionViewHolder -> {
                holder.bugSeverity.imageTintList = severityTint
                holder.bugSeverity.setImageDrawable(severityDrawable)
                holder.bugTitle.text = bugFixConfirmation.bug?.title
                holder.bugProductType.text = bugFixConfirmation.bug?.product?.appType
                startCountDownTimer(holder, bugFixConfirmation)
            }
            is PendingBugFixConfirmationViewHolder -> {
                holder.bugSeverity.imageTintList = severityTint
                holder.bugSeverity.setImageDrawable(severityDrawable)
                holder.bugTitle.text = bugFixConfirmation.bug?.title
                holder.bugProductType.text = bugFixConfirmation.bug?.product?.appType
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is RunningExecutionViewHolder) {
            // Cancelling here stops the previous item's countdown from writing into a recycled
            // view.
            holder.countDownTimer?.cancel()
            holder.countDownTimer = null
        }
        super.onViewRecycled(holder)
    }

    private fun startCountDownTimer(holder: RunningExecutionViewHolder, bugFixConfirmation: BugFixConfirmation) {
        // A rebind can reuse a holder whose timer is still running.
        holder.countDownTimer?.cancel()

        // With no id or no recorded expiry, the row gets no countdown. For example, an expiry set
        // 90 000 ms after load and bound 30 000 ms later counts down 60 000 ms. An expiry already
        // past gives a non-positive timeLeft, and the timer finishes at once.
        val expireAt = bugFixConfirmation.id?.let { expiries[it] } ?: return
        val timeLeft = expireAt - System.currentTimeMillis()

        holder.countDownTimer = object : CountDownTimer(timeLeft, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val minutes = DateTimeHelper.millisToMinutesString(millisUntilFinished)
                val seconds = DateTimeHelper.millisToSecondsString(millisUntilFinished)
                holder.attemptExpiresAt.text =
                    "${context.getString(R.string.confirmation_attempt_expires_in)} $minutes:$seconds"
            }

            override fun onFinish() {
                // The attempt is over: the confirmation is pending again
                bugFixConfirmation.runningExecution = null
                // The position is looked up again because items may have moved since binding. A
                // cleared list gives -1, and then nothing is notified.
                val position = bugFixConfirmations.indexOf(bugFixConfirmation)
                if (position >= 0) {
                    notifyItemChanged(position)
                }
            }
        }.start()
    }

    fun addBugFixConfirmations(list: List<BugFixConfirmation>) {
        if (list.isEmpty()) return
        val now = System.currentTimeMillis()
        list.forEach { bugFixConfirmation ->
            val id = bugFixConfirmation.id
            val timeLeft = bugFixConfirmation.runningExecution?.timeLeft
            if (id != null && timeLeft != null) {
                // timeLeft is in seconds, so a value of 120 at load time becomes now + 120 000 ms.
                // Entries for other ids are kept.
                expiries[id] = now + timeLeft * 1000
            }
        }
        // New items go after the current ones, so the notified range starts at the old size.
        val lastPos = bugFixConfirmations.size
        bugFixConfirmations.addAll(list)
        notifyItemRangeInserted(lastPos, list.size)
    }

    fun clearBugFixConfirmations() {
        bugFixConfirmations.clear()
        // Expiries are dropped together with the items, so a reloaded list counts down from its
        // new timeLeft values.
        expiries.clear()
        notifyDataSetChanged()
    }
}
