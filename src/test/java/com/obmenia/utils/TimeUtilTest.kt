/*
 * Checks TimeUtil's month and day counts across a year boundary and across a daylight-saving
 * change.
 */
package com.obmenia.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar
import java.util.TimeZone

class TimeUtilTest {

    /**
     * Noon on the given day in the default time zone; month is a zero-based Calendar constant.
     */
    private fun time(year: Int, month: Int, day: Int) =
        Calendar.getInstance().apply { set(year, month, day, 12, 0, 0) }.timeInMillis

    @Test
    fun pastMonthCountsDecemberToJanuaryAsOneMonth() {
        assertEquals(1, TimeUtil.pastMonth(time(2023, Calendar.DECEMBER, 15), time(2024, Calendar.JANUARY, 15)))
    }

    @Test
    fun pastDayCountsTheShortDayOfASpringForward() {
        val zone = TimeZone.getDefault()
        // New York springs forward between these two noons, so they are 47 hours apart yet must
        // count as two days.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            assertEquals(2, TimeUtil.pastDay(time(2024, Calendar.MARCH, 9), time(2024, Calendar.MARCH, 11)))
        } finally {
            // Restored in finally so the changed default zone cannot leak into later tests in the
            // JVM.
            TimeZone.setDefault(zone)
        }
    }
}
