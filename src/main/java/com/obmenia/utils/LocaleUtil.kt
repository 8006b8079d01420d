/*
 * Reports China when the default time zone ID contains "shanghai".
 */
package com.obmenia.utils

import java.util.TimeZone

object LocaleUtil {

    fun isInChina(): Boolean {
        return TimeZone.getDefault().id?.lowercase()?.contains("shanghai") == true
    }

}
