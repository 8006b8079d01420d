/*
 * Checks one line written by LogFile: its time to the millisecond, the level letter, the tag and
 * the message. The test waits until a file has content before reading, because the write may
 * finish later.
 */
package com.obmenia.utils.log

import android.util.Log
import com.obrovan.AppTest
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LogFileTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun lineCarriesMillisecondsAndTheLevelLetter() {
        val before = System.currentTimeMillis()
        LogFile(tmp.root, 10_000).writeLog(Log.WARN, "Tag", "hello")
        AppTest.waitFor { tmp.root.listFiles()!!.any { it.length() > 0 } }
        val after = System.currentTimeMillis()

        val line = tmp.root.listFiles()!!.single().readLines().single()
        // The form is month-day, a time with three-digit milliseconds, then W for Log.WARN, a
        // slash, the tag and the message.
        val match = Regex("""(\d\d-\d\d \d\d:\d\d:\d\d\.\d{3}) W/Tag hello""").matchEntire(line)
        assertTrue(line, match != null)
        // The time read back to the millisecond lies between the calls.
        val year = Calendar.getInstance().apply { timeInMillis = before }.get(Calendar.YEAR)
        val logged = SimpleDateFormat("yyyy MM-dd HH:mm:ss.SSS", Locale.ENGLISH)
            .parse("$year ${match!!.groupValues[1]}")!!.time
        // before and after bracket the write, so the parsed time must fall between them.
        assertTrue(line, logged in before..after)
    }
}
