/*
 * Renders a Compose text label that picks one of two fixed strings from the shared recognized-text
 * editing flag.
 */
package com.norvotia.followread.ui.player

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class EditToggleLabel(
    private val isEditingRecognizedText: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading the state value here makes the label recompose whenever the flag changes.
        Text(if (isEditingRecognizedText.value) "完成修改" else "纠正文本")
    }
}
