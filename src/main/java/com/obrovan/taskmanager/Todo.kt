package com.obrovan.taskmanager

import com.obrovan.model.ElisiDate
import com.google.gson.annotations.SerializedName

data class Todo(
    @SerializedName(value = "id", alternate = ["_id"])
    override val id: String?,
    override val title: String?,
    @SerializedName("week_day")
    val weekDay: Int?,
    @SerializedName("year_wk")
    // pattern is <year>_<week>
    val yearWeek: String?,
    val done: Boolean?,
    val isEvent: Boolean?,
    override val updateAt: String?
) : Task {
    companion object {
        /**
         * Matches only when both the day number and the "<year>_<week>" string agree; a null
         * weekDay or yearWeek never matches.
         */
        fun isMatch(dayTimeInMillis: Long, todo: Todo): Boolean {
            val elisiDate = ElisiDate.from(dayTimeInMillis)
            return elisiDate.day == todo.weekDay && todo.yearWeek ==
                    "${elisiDate.year}_${elisiDate.week}"
        }
    }

    override val type: Task.Type get() = Task.Type.TODO

    override fun done(dayTimeInMillis: Long): Boolean =
        done == true && isMatch(dayTimeInMillis, this)

    override fun tickCount(dayTimeInMillis: Long): Int = if (done(dayTimeInMillis)) 1 else 0

    override fun targetTickCount(): Int = 1
}
