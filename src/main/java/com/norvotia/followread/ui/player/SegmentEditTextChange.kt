/*
 * Handles text-field changes by writing each new value into the shared edit-text state, which
 * SegmentEditSave reads when saving.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

/** 句段编辑文本变化：写入 `segmentEditText`。 */
internal class SegmentEditTextChange(
    private val segmentEditText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        segmentEditText.value = it
    }
}
