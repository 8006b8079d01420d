/*
 * Does calendar arithmetic on epoch milliseconds in the default time zone: same-day checks, counts
 * of years, months, weeks and days between two instants, and local start and end times of days and
 * years. Day boundaries come from formatting a time as a yyyy_MM_dd date and parsing it back,
 * which yields local midnight. Counts compare calendar fields, not elapsed time, so they turn
 * negative when endTime precedes startTime.
 */
package com.obmenia.utils

import com.obmenia.ktx.extension.toMondayFirstWeekDay
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 需要注意夏令时的问题
 */
object TimeUtil {

    const val ONE_MINUTE = 60 * 1000L

    const val ONE_HOUR = 60 * ONE_MINUTE

    const val ONE_DAY = 24 * ONE_HOUR

    fun isSameDay(startTime: Long, endTime: Long): Boolean {
        val simpleDateFormat = SimpleDateFormat("yyyy_MM_dd", Locale.ENGLISH)
        return simpleDateFormat.format(endTime) == simpleDateFormat.format(startTime)
    }

    /**
     * Only the year fields are subtracted, so 31 December to 1 January of the next year gives 1.
     */
    fun pastYear(startTime: Long, endTime: Long): Int {
        val startCalendar = Calendar.getInstance().apply {
            timeInMillis = startTime
        }
        val endCalendar = Calendar.getInstance().apply {
            timeInMillis = endTime
        }
        return endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR)
    }

    fun pastMonth(startTime: Long, endTime: Long): Int {
        val startCalendar = Calendar.getInstance().apply {
            timeInMillis = startTime
        }
        val endCalendar = Calendar.getInstance().apply {
            timeInMillis = endTime
        }

        val pastYear = pastYear(startTime, endTime)
        // Across years, the count is the months left in the start year plus the months into the
        // end year plus 12 for each full year between. November (MONTH 10) to February two years
        // later (MONTH 1) gives 12 + 1 + 2 = 15.
        return if (pastYear == 0) endCalendar.get(Calendar.MONTH) - startCalendar.get(Calendar.MONTH) else (pastYear - 1) * 12 + endCalendar.get(
            Calendar.MONTH
        ) + (12 - startCalendar.get(Calendar.MONTH))
    }

    fun pastWeek(startTime: Long, endTime: Long): Int {
        val pastDayCount = pastDay(startTime, endTime)

        val week = pastDayCount / 7
        val day = pastDayCount % 7

        val startCalendar = Calendar.getInstance().apply {
            timeInMillis = startTime
        }

        // Counts week boundaries crossed: the full weeks, plus one when the start's weekday index
        // from toMondayFirstWeekDay plus the leftover days reaches 7.
        return if (startCalendar.get(Calendar.DAY_OF_WEEK)
                .toMondayFirstWeekDay() + day >= 7
        ) week + 1 else week
    }

    /**
     * Counts local midnights crossed, so 23:00 to 01:00 the next day gives 1. The midnights' distance
     * is rounded, as a day with a daylight-saving change lasts 23 or 25 hours.
     */
    fun pastDay(startTime: Long, endTime: Long): Int {
        val startMidnight = dayStartTime(startTime)
        val endMidnight = dayStartTime(endTime)
        return if (startMidnight == endMidnight) {
            0
        } else Math.round((endMidnight - startMidnight).toDouble() / ONE_DAY).toInt()
    }

    fun dayStartTime(dayTimeInMillis: Long): Long {
        val simpleDateFormat = SimpleDateFormat("yyyy_MM_dd", Locale.ENGLISH)
        // Formatting drops the time of day, so parsing returns local midnight of the same date.
        return simpleDateFormat.parse(simpleDateFormat.format(dayTimeInMillis)).time
    }

    @Throws(ParseException::class)
    fun dayEndTime(dayTimeInMillis: Long): Long {
        val simpleDateFormat = SimpleDateFormat("yyyy_MM_dd", Locale.ENGLISH)
        return simpleDateFormat.parse(simpleDateFormat.format(dayTimeInMillis)).time + ONE_DAY - 1
    }

    fun firstMondayStartTimeOfYear(dayTimeInMillis: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = dayTimeInMillis
        var startTimeOfYear = startTimeOfYear(calendar.get(Calendar.YEAR))
        // Steps one day at a time from 1 January, and a Monday falls within the first seven days,
        // so the loop ends.
        while (true) {
            calendar.timeInMillis = startTimeOfYear
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                return startTimeOfYear
            }
            startTimeOfYear += ONE_DAY
        }
    }

    fun startTimeOfYear(year: Int): Long {
        val simpleDateFormat = SimpleDateFormat("yyyy_MM_dd", Locale.ENGLISH)
        // Parsed in the default time zone, so the result is local midnight on 1 January of that
        // year.
        return simpleDateFormat.parse("${year}_01_01").time
    }

}
