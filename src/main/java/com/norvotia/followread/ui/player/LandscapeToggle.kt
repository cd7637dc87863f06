/*
 * Callback that flips the shared landscape flag on every call.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

class LandscapeToggle(private val isLandscape: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        isLandscape.value = !isLandscape.value
    }
}
