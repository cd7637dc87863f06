/*
 * Closes the subtitle compare sheet by setting its visibility state to false, with no other
 * effect.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

/** 字幕对比 sheet：关闭 sheet。 */
internal class HideSubtitleCompareSheetAction(
    private val showSubtitleCompareSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSubtitleCompareSheet.value = false
    }
}
