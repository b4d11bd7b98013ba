/*
 * Holds a tester's invitation to a test cycle as read from JSON, and derives display text and
 * progress from the cycle's start and end strings. Both methods parse those strings with
 * DateTimeHelper.toTimeMillis and compare them with the device clock, so repeated calls give
 * different results as time passes.
 */
package io.test.android.data.model

import com.squareup.moshi.Json
import io.test.android.util.DateTimeHelper
import java.util.Calendar
import java.util.Locale

data class TesterInvitation(
    @Json(name = "id") var id: Int? = null,
    @Json(name = "status") var status: String = "",
    @Json(name = "tester_invitation_access") var access: TesterInvitationAccess? = null,
    @Json(name = "test_cycle") var testCycle: TestCycle? = null,
    @Json(name = "requested_devices") var requested_devices: List<RequestedDevice>? = null
) {

    /**
     * Builds "<Type> | Ends in <days>d <hh>:<mm>" from the capitalized testing type; with no end
     * date it returns the raw testing type, which may be null.
     */
    fun getDetails(): String? {
        val endAt = testCycle?.endAt
        return if (!endAt.isNullOrEmpty()) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = DateTimeHelper.toTimeMillis(endAt)
            val timeLeft = calendar.timeInMillis - System.currentTimeMillis()
            val leftDays = DateTimeHelper.millisToDays(timeLeft)
            // Hour and minute are the end time's clock reading in the default zone, not the time
            // remaining.
            val hour = DateTimeHelper.integerToString(calendar.get(Calendar.HOUR_OF_DAY))
            val minute = DateTimeHelper.integerToString(calendar.get(Calendar.MINUTE))
            "${testCycle?.testingType?.capitalize(Locale.getDefault())} | Ends in ${leftDays}d $hour:$minute"
        } else {
            testCycle?.testingType
        }
    }

    // Total cycle length in days paired with the days already passed since the start
    fun getProgress(): Pair<Int, Int> {
        val startAt = testCycle?.startAt
        val endAt = testCycle?.endAt

        return if (startAt.isNullOrEmpty() || endAt.isNullOrEmpty()) {
            0 to 0
        } else {
            val startMillis = DateTimeHelper.toTimeMillis(startAt)
            val endMillis = DateTimeHelper.toTimeMillis(endAt)
            val currentMillis = System.currentTimeMillis()

            val wholeDiff = endMillis - startMillis
            val wholeDays = DateTimeHelper.millisToDays(wholeDiff)

            // Counted from the start, so before the cycle begins this difference is negative, and
            // after it ends it exceeds wholeDiff.
            val currentDiff = currentMillis - startMillis
            val currentDays = DateTimeHelper.millisToDays(currentDiff)

            wholeDays.toInt() to currentDays.toInt()
        }
    }
}
