/*
 * Holds the views of one running execution row, including the attempt-expiry text, looked up once
 * when the holder is created.
 */
package io.test.android.confirmations

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import io.test.android.R

class RunningExecutionViewHolder(
        view: View
) : RecyclerView.ViewHolder(view) {
    val bugSeverity: AppCompatImageView = view.findViewById(R.id.runningExecutionBugSeverity)
    val bugTitle: TextView = view.findViewById(R.id.runningExecutionBugTitle)
    val bugProductType: TextView = view.findViewById(R.id.runningExecutionProductType)
    val attemptExpiresAt: TextView = view.findViewById(R.id.attemptExpiresAt)

    /**
     * Starts null and lives on the holder, so code that binds this row can keep its timer here.
     */
    var countDownTimer: CountDownTimer? = null
}
