/*
 * Wraps snapshotTvPosition as a no-argument callback, handing it the total duration, the remote
 * settings and the anchor and play-state holders. The MutableState objects are passed by
 * reference, so each invocation works on the same shared holders, not on copies of their values.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState

import com.norvotia.followread.data.PlaybackSettings

internal class SnapshotTvPosition(
    private val totalMsInit: Long,
    private val tvRemoteSettings: MutableState<PlaybackSettings>,
    private val tvRemotePositionAnchorAtElapsed: MutableState<Long>,
    private val lastTvIsPlaying: MutableState<Boolean?>,
    private val tvRemotePositionAnchorMs: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        snapshotTvPosition(
            /* totalMsInit = */ totalMsInit,
            /* tvRemoteSettings = */ tvRemoteSettings,
            /* tvRemotePositionAnchorAtElapsed = */ tvRemotePositionAnchorAtElapsed,
            /* lastTvIsPlaying = */ lastTvIsPlaying,
            /* tvRemotePositionAnchorMs = */ tvRemotePositionAnchorMs
        )
    }
}
