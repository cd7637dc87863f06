/*
 * Click handler that passes the chosen repeat value to the view model, then increments the shared
 * interaction counter.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

class RepeatCountClick(
    private val viewModel: FollowReadViewModel,
    private val value: String,
    private val controlsInteractionKey: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        viewModel.setRepeatCount(value)
        controlsInteractionKey.value++
    }
}
