/*
 * Compose disposal hook that stops the view model's dubbing timing when the effect leaves.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult

/** 释放时停止配音计时。 */
internal class StopDubbingTimingOnDispose(private val viewModel: DubbingViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopDubbingTiming()
    }
}
