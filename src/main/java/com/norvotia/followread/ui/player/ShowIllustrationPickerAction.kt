/*
 * Opens the illustration picker sheet by setting its visibility state to true.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

internal class ShowIllustrationPickerAction(
    private val showIllustrationPickerSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showIllustrationPickerSheet.value = true
    }
}
