/*
 * Sets the shared countdown to 60, which CountdownLabel then shows as "60s".
 */
package com.norvotia.followread.ui.me

import androidx.compose.runtime.MutableIntState

internal class CountdownReset(
    private val countdown: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        countdown.intValue = 60
    }
}
