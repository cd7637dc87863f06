/*
 * Pauses the TV and unmutes its main audio, then re-anchors the local position estimate to the
 * TV's reported position, clamped to 0..totalMsInit and stamped with elapsedRealtime.
 */
package com.norvotia.followread.ui.cast

import android.os.SystemClock

internal suspend fun CastControlPanel.tvCastResyncPlayback() {
    runCatching {
        session.pause()
        session.setMainAudioMuted(false)
    }
    lastTvIsPlaying = false
    runCatching {
        val out = session.getPlaybackStatus()
        tvRemotePositionAnchorMs = out.currentPositionMs.coerceIn(0L, totalMsInit)
        tvRemotePositionAnchorAtElapsed = SystemClock.elapsedRealtime()
    }
}
