/*
 * Re-reads the held composable each time it composes, so the newest content passed in is the one
 * drawn.
 */
package com.norvotia.followread.ui.history

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue

private class SwipeRefreshContent(
    private val latestContent: State<@Composable () -> Unit>,
) {
    @Composable
    operator fun invoke() {
        val content by latestContent
        content()
    }
}
