/*
 * Models a habit task read by Gson, whose id and name also accept alternate JSON keys. isMatch
 * tests whether a day lies in the habit's date range and is flagged in data; tickCount reads that
 * day's recorded value, which done compares with targetTickCount.
 */
package com.obrovan.taskmanager

import com.obmenia.extension.parse
import com.obrovan.model.ElisiDate
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Locale

data class Habit(
    @SerializedName(value = "id", alternate = ["_id"])
    override val id: String?,
    @SerializedName(value = "name", alternate = ["title"])
    override val title: String?,
    val isPaused: Boolean?,
    val trackingType: String?,
    val data: List<Map<String, Any>>?,
    val showInWeekly: Boolean?,
    val startDay: String?,
    val endDay: String?,
    val perDay: Int?,
    val records: Map<String, Any>?,
    override val updateAt: String?
) : Task {
    companion object {
        fun isMatch(dayTimeInMillis: Long, habit: Habit): Boolean {
            val sdf = SimpleDateFormat("yyyy_MM_dd", Locale.ENGLISH)
            // An empty or missing bound leaves that side of the range open.
            val start = if (habit.startDay.isNullOrEmpty()) 0L else sdf.parse(habit.startDay, 0L)!!
            val end = if (habit.endDay.isNullOrEmpty()) Long.MAX_VALUE else sdf.parse(habit.endDay, 0L)!!
            var match = dayTimeInMillis in start..end
            if (match) {
                // An index past data's end, a missing entry or a designed value other than true
                // gives false.
                match = habit.data?.getOrNull(ElisiDate.from(dayTimeInMillis).day)?.let {
                    it["designed"] == true
                } == true
            }
            return match
        }
    }

    override val type: Task.Type
        get() = Task.Type.HABIT

    override fun done(dayTimeInMillis: Long): Boolean {
        return tickCount(dayTimeInMillis) >= targetTickCount()
    }

    override fun tickCount(dayTimeInMillis: Long): Int {
        val date = ElisiDate.from(dayTimeInMillis)
        // records nests year_week, then the day as a string, then value; true counts as 1, and a
        // number such as 2.5 becomes 2.
        val key = "${date.year}_${date.week}"
        val value = records?.get(key)?.let { it as? Map<*, *> }
            ?.get(date.day.toString())?.let { it as? Map<*, *> }?.get("value")
        if (value is Boolean) {
            return if (value) 1 else 0
        }
        if (value != null) {
            return value.toString().toDoubleOrNull()?.toInt() ?: 0
        }
        return 0
    }

    override fun targetTickCount(): Int {
        // Without perDay, one tick completes the day.
        return perDay ?: 1
    }
}
