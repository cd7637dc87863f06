/*
 * Steps through the text display modes 0, 1, 2 and 3, wrapping from 3 back to 0.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.runtime.MutableState

internal class TvTextDisplayModeToggle(
    private val textDisplayMode: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        textDisplayMode.value = (textDisplayMode.value + 1) % 4
    }
}
