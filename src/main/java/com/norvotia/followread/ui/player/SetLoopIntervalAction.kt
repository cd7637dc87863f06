/*
 * On invoke, passes its stored interval value to the view model, then increments
 * controlsInteractionKey so that anything observing that counter sees a new interaction.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

internal class SetLoopIntervalAction(
    private val viewModel: FollowReadViewModel,
    private val value: String,
    private val controlsInteractionKey: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        viewModel.setLoopInterval(value)
        controlsInteractionKey.value += 1
    }
}
