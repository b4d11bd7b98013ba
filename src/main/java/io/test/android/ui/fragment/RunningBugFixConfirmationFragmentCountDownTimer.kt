/*
 * Drives the countdown shown while a confirmation runs: each tick writes the remaining time as
 * minutes:seconds into a text view and sets a progress bar to the remaining share of the total
 * confirmation time, and when the timer finishes it hands control to the fragment to expire the
 * execution.
 */
package io.test.android.ui.fragment

import android.os.CountDownTimer
import android.widget.ProgressBar
import android.widget.TextView
import io.test.android.R
import io.test.android.util.DateTimeHelper

class RunningBugFixConfirmationFragmentCountDownTimer(
    private val timeLeft: Long,
    millisInFuture: Long,
    countDownInterval: Long,
    private val fragment: RunningBugFixConfirmationFragment
) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        val timeLeftMinutesString =
            DateTimeHelper.millisToMinutesString(millisUntilFinished)
        val timeLeftSecondsString =
            DateTimeHelper.millisToSecondsString(millisUntilFinished)

        fragment.requireView().findViewById<TextView>(R.id.time_left).text =
            "${fragment.getString(R.string.confirmation_attempt_expires_in)} $timeLeftMinutesString:$timeLeftSecondsString"

        // Progress in percent of a 30-minute window
        val progress = millisUntilFinished.toFloat() / DateTimeHelper.CONFIRMATION_TIME_TOTAL * 100

        // toInt truncates toward zero, so 49.9 percent shows as 49 and the bar reads 0 once less
        // than one percent of the time is left.
        fragment.requireView().findViewById<ProgressBar>(R.id.time_left_progress).progress = progress.toInt()
    }

    override fun onFinish() {
        fragment.expireExecution()
    }
}
