/*
 * Writes each new question text into shared Compose state after limiting its length.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

class QaInputChangeListener(private val qaInput: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        var value = it
        // Stores the result of takeMaxTextUnits with a limit of 50, not the raw input.
        qaInput.value = takeMaxTextUnits(value, 50)
    }
}
