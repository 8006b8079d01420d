/*
 * Shared contract for day-based tasks; the default status derives from done, so it never returns
 * ANY.
 */
package com.obrovan.taskmanager

interface Task {
    enum class Type {
        TODO, HABIT, PERIOD, MOOD, NOTE
    }
    enum class Status(val code: Int){
        /**
         * ANY's code combines the DONE and UNDONE bits, 0x11.
         */
        DONE(0x10), UNDONE(0x01), ANY(0x10 + 0x01)
    }
    val type: Type
    val id: String?
    val title: String?
    val updateAt: String?
    fun done(dayTimeInMillis: Long): Boolean
    fun status(dayTimeInMillis: Long): Status {
        return if (done(dayTimeInMillis)) { Status.DONE } else { Status.UNDONE }
    }
    fun tickCount(dayTimeInMillis: Long): Int
    fun targetTickCount(): Int
}
