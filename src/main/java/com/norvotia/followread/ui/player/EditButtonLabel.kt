/*
 * Renders the label for the recognized-text edit button, switching its wording whenever the shared
 * editing flag flips.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class EditButtonLabel(
    private val isEditingRecognizedTextState: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reads the state inside composition, so a change to it recomposes the label.
        Text(if (isEditingRecognizedTextState.value) "完成修改" else "纠正文本")
    }
}
