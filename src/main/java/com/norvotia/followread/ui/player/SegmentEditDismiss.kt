/*
 * Closes the segment edit sheet by clearing its visibility flag, without saving anything.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

/** 编辑 Sheet：关闭（不保存）。 */
internal class SegmentEditDismiss(
    private val showSegmentEditSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSegmentEditSheet.value = false
    }
}
