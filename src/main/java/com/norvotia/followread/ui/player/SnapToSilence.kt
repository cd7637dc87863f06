package com.norvotia.followread.ui.player

/**
 * Moves a dragged boundary at [sec] to the quietest waveform peak within 0.3 s of it (the nearest one
 * on a tie), so a cut falls in a pause. Without peaks or a duration the time stays as dragged.
 */
internal fun snapToSilence(peaks: FloatArray?, totalDurationSec: Double, sec: Double): Double {
    if (peaks == null || peaks.isEmpty() || totalDurationSec <= 0.0) return sec
    val secPerPeak = totalDurationSec / peaks.size
    val at = (sec / secPerPeak).toInt().coerceIn(0, peaks.lastIndex)
    val reach = (0.3 / secPerPeak).toInt()
    var best = at
    for (i in (at - reach).coerceAtLeast(0)..(at + reach).coerceAtMost(peaks.lastIndex)) {
        if (peaks[i] < peaks[best] || (peaks[i] == peaks[best] && kotlin.math.abs(i - at) < kotlin.math.abs(best - at))) best = i
    }
    if (best == at) return sec.coerceIn(0.0, totalDurationSec)
    return ((best + 0.5) * secPerPeak).coerceIn(0.0, totalDurationSec)
}
