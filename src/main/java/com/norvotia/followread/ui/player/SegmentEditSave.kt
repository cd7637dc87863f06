/*
 * Saves the edited segment text and then closes the edit sheet. The text goes to the view model
 * under this segment's id.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import com.norvotia.followread.api.models.Segment

/** 编辑 Sheet：保存句段文本并关闭。 */
internal class SegmentEditSave(
    private val viewModel: FollowReadViewModel,
    private val segment: Segment,
    private val segmentEditText: MutableState<String>,
    private val showSegmentEditSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The text is read at click time, not when this handler is built, so the latest typed
        // value is saved.
        viewModel.updateSegmentText(segment.id, segmentEditText.value)
        // The sheet is hidden only after the update call returns, so it stays open if that call
        // throws.
        showSegmentEditSheet.value = false
    }
}
