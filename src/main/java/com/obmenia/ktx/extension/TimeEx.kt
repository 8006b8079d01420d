package com.obmenia.ktx.extension

import java.util.Calendar

// Maps Calendar day of week to Monday = 0 ... Sunday = 6
fun Int.toMondayFirstWeekDay() =
    if (this == Calendar.SUNDAY) 6 else this - Calendar.MONDAY
