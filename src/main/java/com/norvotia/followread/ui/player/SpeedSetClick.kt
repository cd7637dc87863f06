/*
 * Click handler for a speed option: it stores the value in the view model, hides the landscape
 * speed panel, then increments the interaction counter.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

class SpeedSetClick(
    private val viewModel: FollowReadViewModel,
    private val value: String,
    private val showLandscapeSpeedPanel: MutableState<Boolean>,
    private val controlsInteractionKey: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        viewModel.setSpeed(value)
        showLandscapeSpeedPanel.value = false
        controlsInteractionKey.value++
    }
}
