/*
 * Converts a millisecond timestamp into a year, a two-digit week number and a Monday-based
 * weekday, counting weeks from the year's first Monday; dates before that Monday belong to the
 * previous year.
 */
package com.obrovan.model

import com.obmenia.utils.TimeUtil
import java.util.Calendar
import kotlin.math.ceil

data class ElisiDate(val year: Int, val week: String, val day: Int) {
    companion object {
        fun from(dayTimeInMillis: Long): ElisiDate {
            val calendar = Calendar.getInstance()
            calendar.setTimeInMillis(dayTimeInMillis)
            var year = calendar.get(Calendar.YEAR)
            var firstMon = TimeUtil.firstMondayStartTimeOfYear(dayTimeInMillis)
            if (dayTimeInMillis < firstMon) { //日期在第一周之前，使用上一年
                year = year - 1
                // Recomputes the week start from the previous year's start, so late-year weeks
                // continue that year's count.
                firstMon = TimeUtil.firstMondayStartTimeOfYear(TimeUtil.startTimeOfYear(year))
            }
            // Whole days since the first Monday plus one, so that Monday itself is day 1; e.g.
            // fourteen days later gives 15.
            val day = (TimeUtil.dayStartTime(dayTimeInMillis) - firstMon) / TimeUtil.ONE_DAY + 1L //计算日期是当年的第几天
            // Days 1–7 give week 1 and day 8 gives week 2; day 15 gives ceil(2.14) = 3.
            val rawWeek = ceil(day / 7.0).toInt()
            // Zero-padded, so week 3 becomes "03" while week 12 stays "12".
            val week = if (rawWeek < 10) "0$rawWeek" else "$rawWeek"
            return ElisiDate(year, week, dayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)))
        }

        /**
         * Monday:0
         */
        private fun dayOfWeek(day: Int): Int {
            // Calendar numbers Sunday as 1, before Monday, so it is moved to the end; other days
            // subtract MONDAY (2), e.g. Tuesday 3 gives 1.
            if (day == Calendar.SUNDAY) {
                return 6
            }
            return day - Calendar.MONDAY
        }
    }
}
