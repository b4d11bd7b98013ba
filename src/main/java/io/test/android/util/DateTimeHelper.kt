/*
 * Converts between API timestamp strings, epoch milliseconds and display text. API strings are
 * parsed as UTC, and the "time passed" methods turn a past timestamp into localized relative
 * phrases through string and plural resources. Each call builds its own SimpleDateFormat, so no
 * formatter is shared between calls.
 */
package io.test.android.util

import android.content.Context
import android.text.format.DateUtils
import io.test.android.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateTimeHelper {

    /**
     * Equals 1,800,000 milliseconds, so millisToMinutesString(CONFIRMATION_TIME_TOTAL) gives "30".
     */
    const val CONFIRMATION_TIME_TOTAL = 1000*60*30//30 minutes
    /**
     * The 'Z' is quoted, so it is matched as a literal letter and no zone is read from the text;
     * callers set UTC on the formatter to interpret the value.
     */
    private const val API_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'"
    /**
     * h:mma gives an unpadded 12-hour hour plus an AM/PM marker, in the device's default time
     * zone.
     */
    private const val DISPLAY_DATE_PATTERN = "yyyy-MM-dd h:mma"
    fun millisToDateString(millis: Long?): String {
        if (millis == null) {
            return ""
        }
        val date = Date(millis)
        val simpleDateFormat = SimpleDateFormat(DISPLAY_DATE_PATTERN, Locale.getDefault())
        return simpleDateFormat.format(date)
    }
    fun toTimeMillis(dateTime:String?): Long {
        val simpleDateFormat = SimpleDateFormat(API_DATE_PATTERN, Locale.getDefault())
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val date = simpleDateFormat.parse(dateTime)
        return date.time
    }

    fun millisToDays(millis: Long): Long {
        // Integer division truncates: 129,600,000 ms (1.5 days) gives 1.
        return millis / DateUtils.DAY_IN_MILLIS
    }

    /**
     * Units are truncated, not rounded: 59 gives "59 sec", 125 gives "2 min" and 7300 gives "2 h".
     */
    fun secondsToMinutesOrHours(seconds : Int) : String{
        if (seconds < 60){
            return "$seconds sec"
        }
        if (seconds < 3600){
            return "${seconds/60} min"
        }
        return "${seconds/3600} h"
    }

    fun timeLeftMillis(expireAt:String): Long {
        val simpleDateFormat = SimpleDateFormat(API_DATE_PATTERN, Locale.getDefault())
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val expireAtDate = simpleDateFormat.parse(expireAt)
        return expireAtDate.time - System.currentTimeMillis()
    }

    fun millisToMinutesString(millis: Long) : String{
        // Counts total minutes without wrapping at an hour: 125,000 ms gives "02" and 3,700,000 ms
        // gives "61".
        val minutes = millis/1000/60
        return if (minutes < 10) "0$minutes" else minutes.toString()
    }

    fun millisToSecondsString(millis: Long) : String{
        // Keeps only the seconds within the current minute: 125,000 ms gives 125 % 60 = 5, shown
        // as "05".
        val seconds = millis/1000%60
        return if (seconds < 10) "0$seconds" else seconds.toString()
    }

    fun integerToString(value: Int) : String{
        return if (value < 10) "0$value" else value.toString()
    }

    /**
     * Expects the timestamp in epoch seconds. Anything more than six days old, or in the future,
     * falls through to the absolute date format.
     */
    fun calculateTimePassed(timestamp: Long?,context: Context): String {
        if (timestamp==null){
            return ""
        }
        val timePassed = (System.currentTimeMillis()/1000) - timestamp
        // Ranges are in seconds: 45 gives the one-minute string, and 7,200 gives "2" followed by
        // the hours plural and "ago".
        return when (timePassed) {
            in 0L..30 -> {
                context.getString(R.string.just_now)
            }
            in 31..59 -> {
                context.getString(R.string.one_min_ago)
            }
            in 60..3599 -> {
                "${timePassed/60} ${context.resources.getQuantityString(R.plurals.minutes, (timePassed/60).toInt())} ago"
            }
            in 3600..86399 -> {
                "${timePassed/3600} ${context.resources.getQuantityString(R.plurals.hours, (timePassed/3600).toInt())} ago"
            }
            in 86400..518400 -> {
                "${timePassed/86400} ${context.resources.getQuantityString(R.plurals.days, (timePassed/86400).toInt())} ago"
            }
            else -> {
                millisToDateString(timestamp*1000)
            }
        }
    }

    /**
     * Unlike calculateTimePassed, this expects epoch milliseconds and never falls back to a date.
     * Past 30 days it counts 30-day months, so 5,184,000 seconds gives "2" with the months plural.
     */
    fun calculateTimePassedWithMonths(timestamp: Long?,context: Context): String {
        if (timestamp==null){
            return ""
        }
        val timePassed = (System.currentTimeMillis() - timestamp)/1000
        return when (timePassed) {
            in 0L..30 -> {
                context.getString(R.string.just_now)
            }
            in 31..59 -> {
                context.getString(R.string.one_min_ago)
            }
            in 60..3599 -> {
                "${timePassed/60} ${context.resources.getQuantityString(R.plurals.minutes, (timePassed/60).toInt())} ago"
            }
            in 3600..86399 -> {
                "${timePassed/3600} ${context.resources.getQuantityString(R.plurals.hours, (timePassed/3600).toInt())} ago"
            }
            in 86400..2592000 -> {
                "${timePassed/86400} ${context.resources.getQuantityString(R.plurals.days, (timePassed/86400).toInt())} ago"
            }
            else -> {
                "${timePassed/2592000} ${context.resources.getQuantityString(R.plurals.months, (timePassed/2592000).toInt())} ago"
            }
        }
    }

}
