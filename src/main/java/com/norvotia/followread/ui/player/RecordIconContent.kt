/*
 * Draws the microphone icon for the spoken-question input. Its accessibility description and tint
 * come from the Q&A recording and transcription flags.
 */
package com.norvotia.followread.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardVoice
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RecordIconContent(isQaRecording: MutableState<Boolean>, isQaTranscribing: MutableState<Boolean>) {
                            // The icon is the same in every state; only the description and the
                            // colour change.
                            val icon = Icons.Outlined.KeyboardVoice
                            val desc =
                                if (isQaRecording.value) "停止录制问题" else "语音输入问题"
                            // Recording takes priority over transcribing. The icon uses the error
                            // colour while recording, the outline colour while only transcribing,
                            // and onPrimaryContainer when idle.
                            val tint =
                                if (isQaRecording.value) {
                                    MaterialTheme.colorScheme.error
                                } else if (isQaTranscribing.value) {
                                    MaterialTheme.colorScheme.outline
                                } else {
                                    MaterialTheme.colorScheme.onPrimaryContainer
                                }
                            Icon(icon, contentDescription = desc, tint = tint)
}
