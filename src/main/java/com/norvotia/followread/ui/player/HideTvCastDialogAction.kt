/*
 * Closes the TV cast dialog on invoke by setting its shared Compose state flag to false.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

internal class HideTvCastDialogAction(
    private val showTvCastDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showTvCastDialog.value = false
    }
}
