/*
 * Adapts a String state into a plain callback that replaces the stored recognized text with each
 * value passed in.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

private class RecognizedTextWriter(private val recognizedText: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        recognizedText.value = value
    }
}
