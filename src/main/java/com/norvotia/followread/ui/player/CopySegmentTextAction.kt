/*
 * Copies text from the segment edit field to the clipboard when called as a no-argument callback:
 * the selected range when one exists, otherwise the field's full text.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue

private class CopySegmentTextAction(
    private val clipboardManager: ClipboardManager,
    private val segmentEditTextField: MutableState<TextFieldValue>,
) : Function0<Unit> {
    override fun invoke() {
        val sel = getSegmentEditTextField(segmentEditTextField).selection
        // Copies the selection, or the whole text when nothing is selected
        val text = if (!sel.collapsed) {
            // Taking sel.min and sel.max covers a selection dragged backwards, so start 7 and end
            // 3 still copies characters 3 to 6.
            getSegmentEditTextField(segmentEditTextField).text.substring(sel.min, sel.max)
        } else {
            getSegmentEditTextField(segmentEditTextField).text
        }
        clipboardManager.setText(AnnotatedString(text))
    }
}
