/*
 * Calls the composable currently held by latestContent and redraws when it changes.
 */
package com.norvotia.followread.ui.material

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
private fun SwipeRefreshNestedContent(
    latestContent: State<@Composable () -> Unit>
) {
    latestContent.value()
}
