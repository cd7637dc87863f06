/*
 * Draws whatever composable latestContent holds and redraws when that value changes.
 */
package com.norvotia.followread.ui.material

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
private fun SwipeRefreshComposeViewContent(
    latestContent: State<@Composable () -> Unit>
) {
    latestContent.value()
}
