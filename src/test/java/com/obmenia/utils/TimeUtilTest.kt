package com.obmenia.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar

class TimeUtilTest {

    private fun time(year: Int, month: Int, day: Int) =
        Calendar.getInstance().apply { set(year, month, day, 12, 0, 0) }.timeInMillis

    @Test
    fun pastMonthCountsDecemberToJanuaryAsOneMonth() {
        assertEquals(1, TimeUtil.pastMonth(time(2023, Calendar.DECEMBER, 15), time(2024, Calendar.JANUARY, 15)))
    }
}
