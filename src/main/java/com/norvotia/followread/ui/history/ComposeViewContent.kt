/*
 * Runs whichever composable lambda the state holds right now. Reading the state inside composition
 * makes a later swap of the lambda recompose this caller.
 */
package com.norvotia.followread.ui.history

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue

private class ComposeViewContent(
    private val latestContent: State<@Composable () -> Unit>,
) {
    @Composable
    operator fun invoke() {
        val content by latestContent
        content()
    }
}
