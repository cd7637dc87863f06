/*
 * Holds a duration in seconds, a sample rate and a list of float peak values.
 */
package com.norvotia.followread.api

data class WaveformPeaksDto(
    val durationSec: Double,
    val sampleRate: Int,
    val peaks: List<Float>,
)
