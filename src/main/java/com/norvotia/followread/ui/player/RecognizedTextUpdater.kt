/*
 * Callback that stores new text in the shared recognized-text state after passing it through
 * takeMaxTextUnits with a limit of 50.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

private class RecognizedTextUpdater(
    private val recognizedText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        recognizedText.value = takeMaxTextUnits(it, 50)
    }
}
