/*
 * Holds one sentence and, when invoked, marks it as the sentence being edited and fills the edit
 * field with its text.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.norvotia.followread.api.models.Segment

internal class SegmentEditPrefill(
    private val seg: Segment,
    private val segmentToEdit: MutableState<Segment?>,
    private val segmentEditTextField: MutableState<TextFieldValue>
) : () -> Unit {
    override fun invoke() {
        segmentToEdit.value = seg
        segmentEditTextField.value = TextFieldValue(seg.text)
    }
}
