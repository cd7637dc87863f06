/*
 * Position callback that updates the current playback seconds, gated by an optional floor that is
 * set while a jump is pending.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

// 跳转后在播放位置追上目标（容差 0.02 秒）之前忽略旧的位置回调。
class PlaybackPositionListener(private val pendingJumpFloorSec: MutableState<Double?>, private val currentPositionSec: MutableState<Double>) : (Double) -> Unit {
    override fun invoke(sec: Double) {
        pendingJumpFloorSec.value?.let { floor ->
            if (sec < floor - 0.02) return
            pendingJumpFloorSec.value = null
        }
        currentPositionSec.value = sec
    }
}
