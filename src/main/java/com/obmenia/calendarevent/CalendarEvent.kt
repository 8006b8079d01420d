/*
 * Models one row of the Android calendar provider's Events table and expands it into concrete
 * occurrences for a time window. createFromCursor reads each column of projection by name, turning
 * SQL nulls into null or defaults and a non-positive DTEND into Long.MAX_VALUE, while getStatus
 * maps the provider status code to Status. getCalendarEvents returns the event itself when it is
 * not recurring; otherwise it builds copies from the RRULE through the rfc5545 library, adds RDATE
 * days, and then drops occurrences that match EXDATE days. Each occurrence keeps the parent's
 * fields but gets an id of parentId_timestamp and its own start and end.
 */
package com.obmenia.calendarevent

import android.database.Cursor
import android.provider.CalendarContract
import com.obmenia.utils.TimeUtil
import com.obmenia.utils.log.LogUtil
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import org.dmfs.rfc5545.DateTime
import org.dmfs.rfc5545.recur.RecurrenceRule
import org.dmfs.rfc5545.recurrenceset.OfRule

/**
 * start and end are epoch milliseconds read from DTSTART and DTEND, and end is Long.MAX_VALUE when
 * the provider gave no positive end. Occurrences made with copy share this exDate list instance,
 * because data class copy is shallow.
 */
data class CalendarEvent(
    val id: String = "",
    val calendarId: Long? = null,
    val calendarName: String? = null,
    val start: Long = 0,
    val end: Long = 0,
    val allDay: Boolean = false,
    val title: String? = null,
    val desc: String? = null,
    val rRule: String? = null,
    val rDate: String? = null,
    val exRule: String? = null, // 暂时没被使用
    val exDate: MutableList<String> = mutableListOf(),
    val originalId: String? = null,
    val location: String? = null,
    val status: Status = Status.ACTIVE, // 事件状态，暂时用不到
    val calendarColor: Int? = null,
) {

    /**
     * ACTIVE is the fallback that getStatus picks for a null or unknown provider status, while the
     * other three mirror provider constants.
     */
    enum class Status {
        ACTIVE,
        CANCELED,
        CONFIRMED,
        TENTATIVE
    }

    /**
     * Serializes every property through a new Gson instance, so the output includes the exDate
     * entries and the status name after the TAG prefix.
     */
    override fun toString(): String {
        return "$TAG: ${Gson().toJson(this)}"
    }

    /**
     * exRule and exDate alone do not make an event recurring, because only a non-empty RRULE or
     * RDATE does.
     */
    fun isRecurEvent(): Boolean {
        return !this.rRule.isNullOrEmpty() || !this.rDate.isNullOrEmpty()
    }

    /**
     * Window bounds are epoch milliseconds and inclusive. A null startDate means from this.start,
     * and a null endDate means up to this.end. maxCount caps the occurrences gathered from RRULE
     * and RDATE together before EXDATE removal, so fewer than maxCount may come back.
     */
    fun getCalendarEvents(
        startDate: Long?,
        endDate: Long?,
        maxCount: Int = Int.MAX_VALUE
    ): List<CalendarEvent> {
        val events = mutableListOf<CalendarEvent>()
        // The lower bound never comes before this.start. For example, startDate 1000 with start
        // 5000 gives startTime 5000, and a null startDate gives max(0, start).
        val startTime = if (startDate == null) max(0L, this.start) else max(startDate, this.start)
        // With an endDate the bound is endDate itself, since min with Long.MAX_VALUE changes
        // nothing. Without one it is this.end, which is Long.MAX_VALUE for an event read with no
        // positive DTEND.
        val endTime = if (endDate == null) this.end else min(endDate, Long.MAX_VALUE)
        if (!isRecurEvent()) {
            // A single event is returned when it overlaps the window from startTime to endTime.
            if (this.start <= endTime && this.end >= startTime) {
                events.add(this)
            }
            return events
        }

        // RDATE and EXDATE entries are both matched by their first run of eight digits, so a
        // date-time entry ending in something like T090000Z keeps only its yyyyMMdd part.
        val datePattern = Regex("\\d{8}")
        if (!rRule.isNullOrEmpty()) {
            try {
                // Occurrences are expanded from this.start, so COUNT and the rule's phase hold;
                // those before the window are skipped.
                val rule = OfRule(RecurrenceRule(rRule), DateTime(this.start))
                for (occurrence in rule) {
                    if (occurrence.timestamp < startTime) continue
                    // This check comes after the lower-bound skip, so skipped occurrences do not
                    // count toward maxCount. The rule yields occurrences in time order, so the
                    // first one past endTime ends the loop.
                    if (events.size >= maxCount || occurrence.timestamp > endTime) break
                    events.add(
                        this.copy(
                            id = "${this.id}_${occurrence.timestamp}",
                            start = occurrence.timestamp,
                            end = TimeUtil.dayEndTime(occurrence.timestamp),
                        )
                    )
                }
            } catch (e: Exception) {
                // A malformed rule is logged rather than thrown. Occurrences added before the
                // failure stay in the list, and RDATE and EXDATE handling still runs.
                LogUtil.e(TAG, "[getCalendarEvents] error when handle rule", e)
            }
        }

        if (!rDate.isNullOrEmpty()) {
            // SimpleDateFormat parses in the default time zone, so each RDATE day becomes local
            // midnight in milliseconds and any time of day in the entry is dropped.
            val format = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
            for (entry in rDate.split(",")) {
                if (events.size >= maxCount) break
                // An entry with no eight-digit run makes find return null, and the continue skips
                // that entry instead of parsing it.
                val date = format.parse(datePattern.find(entry)?.value?.takeIf { it.isNotEmpty() } ?: continue)?.time
                // A parsed day counts only if its midnight falls inside startTime..endTime
                // inclusive, so with a startTime later in the same day that day is left out.
                if (date != null && (startTime..endTime).contains(date)) {
                    if (events.size < maxCount) {
                        events.add(
                            this.copy(
                                id = "${this.id}_${date}",
                                start = date,
                                end = TimeUtil.dayEndTime(date),
                            )
                        )
                    } else break
                }
            }
        }

        // The same pattern formats each occurrence start, so exclusion matches by local calendar
        // day, not by exact time.
        val format = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
        for (exDateItem in this.exDate) {
            // Only the first occurrence on the excluded day is removed, so one EXDATE entry drops
            // at most one item. An entry with no eight-digit run compares against null and removes
            // nothing.
            val index = events.indexOfFirst {
                format.format(it.start) == datePattern.find(exDateItem)?.value
            }
            if (index >= 0) {
                events.removeAt(index)
            }
        }
        return events
    }

    companion object {
        const val TAG = "CalendarEvent"
        /**
         * The column order here is informational only, since createFromCursor looks columns up by
         * name. A cursor passed there must still contain each of these columns.
         */
        val projection: Array<String> = arrayOf(
            CalendarContract.Events._ID, // 0 事件ID
            CalendarContract.Events.CALENDAR_ID, // 1 此事件的日历ID
            CalendarContract.Events.CALENDAR_DISPLAY_NAME, // 2 此事件的日历名字
            CalendarContract.Events.TITLE,  // 3
            CalendarContract.Events.DTSTART, // 4
            CalendarContract.Events.DTEND, // 5
            CalendarContract.Events.DESCRIPTION, // 6
            CalendarContract.Events.RRULE, // 7
            CalendarContract.Events.RDATE, // 8
            CalendarContract.Events.EXRULE, // 9
            CalendarContract.Events.EXDATE, // 10 日程删除事件
            CalendarContract.Events.ORIGINAL_ID, // 11 日程被更新，使用旧id关联
            CalendarContract.Events.ALL_DAY, // 12
            CalendarContract.Events.EVENT_LOCATION, // 13
            CalendarContract.Events.STATUS, // 14
            CalendarContract.Events.CALENDAR_COLOR, // 15
        )

        /**
         * Reads the row at the cursor's current position. The cursor is neither moved nor closed
         * here, so positioning and closing stay with the caller.
         */
        fun createFromCursor(cursor: Cursor): CalendarEvent {
            // 结束时间无效（小于等于0）时视为无结束时间
            val end: Long = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTEND))
            val id: String = cursor.getString(cursor.getColumnIndex(CalendarContract.Events._ID))
            val calendarId: Long? = if (cursor.isNull(cursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID))) {
                null
            } else {
                cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID))
            }
            val calendarName: String? = if (cursor.isNull(cursor.getColumnIndex(CalendarContract.Events.CALENDAR_DISPLAY_NAME))) {
                null
            } else {
                cursor.getString(cursor.getColumnIndex(CalendarContract.Events.CALENDAR_DISPLAY_NAME))
            }
            val start: Long = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART))
            // Replacing a non-positive end with Long.MAX_VALUE makes the overlap check and the
            // default endTime in getCalendarEvents treat the event as never ending.
            val safeEnd = if (end <= 0) Long.MAX_VALUE else end
            val title: String? = if (cursor.isNull(cursor.getColumnIndex(CalendarContract.Events.TITLE))) {
                null
            } else {
                cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE))
            }
            val desc: String? = if (cursor.isNull(cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION))) {
                null
            } else {
                cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION))
            }
            val rRule: String? = if (cursor.isNull(cursor.getColumnIndex(CalendarContract.Events.RRULE))) {
                null
            } else {
                cursor.getString(cursor.getColumnIndex(CalendarContract.Events.RRULE))
            }
            val rDate: String? = if (cursor.isNull(cursor.getColumnIndex(CalendarContract.Events.RDATE))) {
                null
            } else {
                cursor.getString(cursor.getColumnIndex(CalendarContract.Events.RDATE))
            }
            val exRule: String? = if (cursor.isNull(cursor.getColumnIndex(CalendarContract.Events.EXRULE))) {
                null
            } else {
                cursor.getString(cursor.getColumnIndex(CalendarContract.Events.EXRULE))
            }
            // EXDATE is split on commas exactly as stored. An empty string yields one empty entry,
            // which later matches no day.
            val exDate: MutableList<String> = if (cursor.isNull(cursor.getColumnIndex(CalendarContract.Events.EXDATE))) {
                mutableListOf()
            } else {
                cursor.getString(cursor.getColumnIndex(CalendarContract.Events.EXDATE))
                    .split(",")
                    .toMutableList()
            }
            val originalId: String? = if (cursor.isNull(cursor.getColumnIndex(CalendarContract.Events.ORIGINAL_ID))) {
                null
            } else {
                cursor.getString(cursor.getColumnIndex(CalendarContract.Events.ORIGINAL_ID))
            }
            // Only the integer 1 counts as all-day, and null or any other value gives false.
            val allDay = if (cursor.isNull(cursor.getColumnIndex(CalendarContract.Events.ALL_DAY))) {
                false
            } else {
                cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.ALL_DAY)) == 1
            }
            val location: String? = if (cursor.isNull(cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION))) {
                null
            } else {
                cursor.getString(cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION))
            }
            val status = getStatus(if (cursor.isNull(cursor.getColumnIndex(CalendarContract.Events.STATUS))) {
                null
            } else {
                cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.STATUS))
            })
            val calendarColor = if (cursor.isNull(cursor.getColumnIndex(CalendarContract.Events.CALENDAR_COLOR))) {
                null
            } else {
                cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.CALENDAR_COLOR))
            }
            // The arguments are positional and must follow the constructor's parameter order.
            // safeEnd, not the raw DTEND, is what gets stored.
            return CalendarEvent(
                id,
                calendarId,
                calendarName,
                start,
                safeEnd,
                allDay,
                title,
                desc,
                rRule,
                rDate,
                exRule,
                exDate,
                originalId,
                location,
                status,
                calendarColor,
            )
        }

        /**
         * Null or any other value maps to ACTIVE.
         */
        private fun getStatus(status: Int?): Status {
            return when (status) {
                CalendarContract.Events.STATUS_CONFIRMED -> {
                    Status.CONFIRMED
                }
                CalendarContract.Events.STATUS_CANCELED -> {
                    Status.CANCELED
                }
                CalendarContract.Events.STATUS_TENTATIVE -> {
                    Status.TENTATIVE
                }
                else -> {
                    Status.ACTIVE
                }
            }
        }
    }
}
