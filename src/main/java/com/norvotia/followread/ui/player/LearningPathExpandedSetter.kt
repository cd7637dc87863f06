/*
 * Callback that writes the given Boolean straight into learningPathExpanded, without comparing it
 * to the old value.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.MutableState

class LearningPathExpandedSetter(private val learningPathExpanded: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        learningPathExpanded.value = b
    }
}
