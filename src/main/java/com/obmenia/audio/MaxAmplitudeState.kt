/*
 * Holds one amplitude sample and its time, both defaulting to zero.
 */
package com.obmenia.audio

data class MaxAmplitudeState(val time: Long = 0L, val amplitude: Int = 0)
