/*
 * Models a recurring task read by Gson, whose title comes from the content key. isMatch accepts a
 * time only inside the start–end range and when the days, weeks, months or years elapsed since
 * start divide evenly by interval, with the matching calendar field equal to start's for the
 * larger units. done and tickCount read a per-day record keyed by year, week and day.
 */
package com.obrovan.taskmanager

import com.obmenia.extension.parse
import com.obmenia.utils.TimeUtil
import com.obrovan.model.ElisiDate
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

data class Period(
    @SerializedName(value = "id", alternate = ["_id"])
    override val id: String?,
    @SerializedName(value = "content")
    override val title: String?,
    val interval: Int?,
    val intervalType: String?,
    val startDay: String?,
    val endDay: String?,
    val records: Map<String, Any>?,
    override val updateAt: String?
) : Task {
    companion object {
        fun isMatch(time: Long, period: Period): Boolean {
            // A missing, zero or negative interval never matches, which also keeps the modulo
            // below from dividing by zero.
            if ((period.interval ?: 0) <= 0) {
                return false
            }
            if (period.intervalType == null) {
                return false
            }
            val sdf = SimpleDateFormat("yyyy_MM_dd", Locale.ENGLISH)
            val start = if (period.startDay.isNullOrEmpty()) 0L else sdf.parse(period.startDay, 0L)!!
            val end = if (period.endDay.isNullOrEmpty()) Long.MAX_VALUE else sdf.parse(period.endDay, 0L)!!
            if (time < start || time > end) {
                return false
            }
            // Both calendars use the default time zone, so the weekday and day-of-month
            // comparisons follow local time.
            val startCal = Calendar.getInstance()
            startCal.timeInMillis = start
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = time
            val times = period.interval ?: 0
            // Any other intervalType falls through to false; for example, week with interval 2
            // needs start's weekday and a pastWeek count divisible by 2.
            when (period.intervalType) {
                "day" -> return TimeUtil.pastDay(start, time) % times == 0
                "week" -> return calendar[Calendar.DAY_OF_WEEK] == startCal[Calendar.DAY_OF_WEEK] &&
                        TimeUtil.pastWeek(start, time) % times == 0
                "month" -> return calendar[Calendar.DAY_OF_MONTH] == startCal[Calendar.DAY_OF_MONTH] &&
                        TimeUtil.pastMonth(start, time) % times == 0
                "year" -> return calendar[Calendar.MONTH] == startCal[Calendar.MONTH] &&
                        calendar[Calendar.DAY_OF_MONTH] == startCal[Calendar.DAY_OF_MONTH] &&
                        TimeUtil.pastYear(start, time) % times == 0
            }
            return false
        }
    }

    override val type: Task.Type
        get() = Task.Type.PERIOD

    override fun done(dayTimeInMillis: Long): Boolean {
        val date = ElisiDate.from(dayTimeInMillis)
        // The key includes the day, and only a done value of exactly true counts.
        val key = "${date.year}_${date.week}_${date.day}"
        val value = records?.get(key)?.let { it as? Map<*, *> }
        return value?.get("done") == true
    }

    override fun tickCount(dayTimeInMillis: Long): Int {
        if (done(dayTimeInMillis)) {
            return 1
        }
        return 0
    }

    override fun targetTickCount(): Int {
        return 1
    }
}
