/*
 * Tests how getCalendarEvents picks what falls in the window W0..W1. A single event is kept when
 * it overlaps the window. A repeating event is expanded by its rule from its own start, cut at a
 * maximum count, and then loses the days its exDates name. All times are epoch milliseconds built
 * from the constants at the bottom.
 */
package com.obmenia.calendarevent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Locale

/** The window rules of getCalendarEvents: which events and occurrences fall in [W0, W1]. */
@RunWith(RobolectricTestRunner::class)
class CalendarEventTest {

    private fun single(start: Long, end: Long) = CalendarEvent(id = "s", start = start, end = end)

    /**
     * Each repeating event lasts one hour, and exDate holds day strings in yyyyMMdd form.
     */
    private fun recurring(rRule: String, start: Long, exDate: MutableList<String> = mutableListOf()) =
        CalendarEvent(id = "r", start = start, end = start + HOUR, rRule = rRule, exDate = exDate)

    @Test
    fun singleEventIsReturnedOnlyWhenItOverlapsTheWindow() {
        assertTrue(single(W1 + HOUR, W1 + 2 * HOUR).getCalendarEvents(W0, W1).isEmpty())
        assertTrue(single(W0 - 2 * HOUR, W0 - HOUR).getCalendarEvents(W0, W1).isEmpty())
        // Starting before W0 but ending after it still counts as overlapping.
        assertEquals(1, single(W0 - HOUR, W0 + HOUR).getCalendarEvents(W0, W1).size)
    }

    @Test
    fun repeatingEventIsExpandedFromItsOwnStart() {
        // All three days end before the window opens.
        assertTrue(recurring("FREQ=DAILY;COUNT=3", W0 - 5 * DAY).getCalendarEvents(W0, W1).isEmpty())
        // Weekly from two days before the window: the next one is five days in.
        val weekly = recurring("FREQ=WEEKLY", W0 - 2 * DAY).getCalendarEvents(W0, W0 + 14 * DAY)
        // W0 - 2 DAY + 7 DAY gives W0 + 5 DAY, and another week gives W0 + 12 DAY; the next one,
        // W0 + 19 DAY, is past the window.
        assertEquals(listOf(W0 + 5 * DAY, W0 + 12 * DAY), weekly.map { it.start })
        // An occurrence id is the event id, an underscore, then its start time.
        assertEquals("r_${W0 + 5 * DAY}", weekly[0].id)
    }

    @Test
    fun expansionStopsAtMaxCountThenExDatesRemoveTheirDays() {
        val second = W0 + DAY
        // Formatted in the JVM's default time zone.
        val exDate = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(second)
        // The third argument caps expansion at three: W0, W0 + DAY and W0 + 2 DAY are made, then
        // the excluded W0 + DAY is dropped, which leaves two.
        val events = recurring("FREQ=DAILY", W0, mutableListOf(exDate)).getCalendarEvents(W0, W1, 3)
        assertEquals(listOf(W0, W0 + 2 * DAY), events.map { it.start })
    }

    private companion object {
        const val HOUR = 3_600_000L
        const val DAY = 24 * HOUR
        const val W0 = 1_700_006_400_000L + 12 * HOUR // noon UTC
        const val W1 = W0 + 7 * DAY
    }
}
