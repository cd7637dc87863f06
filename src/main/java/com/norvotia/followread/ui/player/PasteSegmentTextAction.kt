/*
 * Pastes clipboard text into the segment edit field when called as a no-argument callback, then
 * writes the result back through setSegmentEditTextField.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

private class PasteSegmentTextAction(
    private val clipboardManager: ClipboardManager,
    private val segmentEditTextField: MutableState<TextFieldValue>,
) : Function0<Unit> {
    override fun invoke() {
        // Does nothing when the clipboard holds no text.
        val clipText = clipboardManager.getText()?.text
        if (clipText != null) {
            val field = getSegmentEditTextField(segmentEditTextField)
            val sel = field.selection
            // Replaces the selection with the clipboard text and puts the cursor after it
            val before = field.text.substring(0, sel.min)
            val after = field.text.substring(sel.max)
            val newText = before + clipText + after
            // For example, with text "abcdef", selection 2..4 and clipboard "XY", the result is
            // "abXYef" with the cursor collapsed at 2 + 2 = 4.
            val newCursorPos = sel.min + clipText.length
            setSegmentEditTextField(
                segmentEditTextField,
                TextFieldValue(
                    text = newText,
                    selection = TextRange(newCursorPos),
                ),
            )
        }
    }
}
