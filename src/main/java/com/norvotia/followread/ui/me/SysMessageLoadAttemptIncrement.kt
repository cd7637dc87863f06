/*
 * Adds one to a shared load-attempt counter, and the write to Compose state notifies anything that
 * reads it.
 */
package com.norvotia.followread.ui.me

import androidx.compose.runtime.MutableState

internal class SysMessageLoadAttemptIncrement(
    private val loadAttempt: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        loadAttempt.value += 1
    }
}
