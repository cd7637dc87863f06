/*
 * Lays out a sheet for editing one subtitle segment: a header with the segment's position and time
 * range, a multi-line text field, clipboard helper buttons, and cancel and save actions. The
 * editing text and the segment being edited live in MutableState objects the caller owns, so this
 * composable only reads and writes them. The clipboard buttons work on the field's current text
 * and selection and write a new TextFieldValue back. Saving sends the text to the view model by
 * segment id and then sets segmentToEdit to null; cancelling only sets it to null.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.getSelectedText
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp

import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.ui.components.AppAlertDialogTitle
import com.norvotia.followread.ui.theme.AppVisualTokens
import com.norvotia.followread.ui.theme.FollowReadTextFieldDefaults

@Composable
internal fun ColumnScope.SegmentEditSheetContent(
    seg: Segment,
    segmentEditTextField: MutableState<TextFieldValue>,
    clipboardManager: ClipboardManager,
    segmentToEdit: MutableState<Segment?>,
    viewModel: SegmentAdjustmentViewModel
) {
    Column(modifier = Modifier.fillMaxWidth().padding(24.dp)) {
        AppAlertDialogTitle("编辑字幕")
        Spacer(Modifier.height(8.dp))
        // seq is shown plus one, so a segment with seq 0 is labelled as sentence 1.
        Text(
            "第 ${seg.seq + 1} 句 · ${formatTime(seg.startSec)} - ${formatTime(seg.endSec)}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(16.dp))
        // Every change is written back to the hoisted state, so the clipboard buttons below always
        // see the latest text and selection.
        OutlinedTextField(
            value = segmentEditTextField.value,
            onValueChange = { segmentEditTextField.value = it },
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
            placeholder = { Text("输入字幕内容") },
            maxLines = 6,
            shape = RoundedCornerShape(10.dp),
            colors = FollowReadTextFieldDefaults.softOutlinedColors(),
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Copies only the selected text; with a collapsed cursor the selection is empty and
            // the clipboard is left unchanged.
            TextButton(onClick = {
                val field = segmentEditTextField.value
                val clipText = field.getSelectedText()
                if (clipText.isNotEmpty()) {
                    clipboardManager.setText(clipText)
                }
            }) { Text("复制") }
            // Replaces the selected range with the clipboard text, or inserts it at the cursor
            // when nothing is selected; with no clipboard text it returns without changing
            // anything. min and max keep the range ordered even when the selection was made
            // backwards. For example, "abcdef" with 1..3 selected and "XY" pasted becomes
            // "aXYdef", with the cursor at 3, just after the pasted text.
            TextButton(onClick = {
                val field = segmentEditTextField.value
                val pasted = clipboardManager.getText()?.text ?: return@TextButton
                val newText = field.text.replaceRange(
                    field.selection.min,
                    field.selection.max,
                    pasted
                )
                val newCursor = (field.selection.min + pasted.length)
                segmentEditTextField.value = field.copy(
                    text = newText,
                    selection = TextRange(newCursor.coerceIn(0..newText.length))
                )
            }) { Text("粘贴") }
            // Selects the whole text; on an empty field this becomes the collapsed range 0..0.
            TextButton(onClick = {
                val field = segmentEditTextField.value
                segmentEditTextField.value = field.copy(
                    selection = TextRange(0, field.text.length)
                )
            }) { Text("全选") }
        }
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Cancelling leaves the typed text in segmentEditTextField and does not reset it.
            TextButton(onClick = { segmentToEdit.value = null }) { Text("取消") }
            Spacer(Modifier.width(8.dp))
            // The untrimmed text, even if empty, is sent to the view model before segmentToEdit is
            // cleared.
            FilledTonalButton(
                onClick = {
                    viewModel.updateSegmentText(seg.id, segmentEditTextField.value.text)
                    segmentToEdit.value = null
                },
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = AppVisualTokens.primaryLight,
                    contentColor = AppVisualTokens.primary
                )
            ) { Text("保存") }
        }
    }
}
