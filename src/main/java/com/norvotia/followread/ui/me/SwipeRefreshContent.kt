package com.norvotia.followread.ui.me

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Renders whatever content is current, so the hosted view follows updates to the passed content. */
@Composable
private fun MeTabSwipeRefreshContent(latestContent: State<@Composable () -> Unit>) {
    // Reading value here recomposes only this scope when the content lambda is replaced.
    latestContent.value()
}
