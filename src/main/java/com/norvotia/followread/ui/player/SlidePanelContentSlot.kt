/*
 * Wraps a composable lambda so it can be invoked like a function.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.Composable

private class SlidePanelContentSlot(
    private val content: @Composable () -> Unit
) {
    @Composable
    operator fun invoke() = content()
}
