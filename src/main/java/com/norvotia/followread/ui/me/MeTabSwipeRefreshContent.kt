package com.norvotia.followread.ui.me

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class MeTabSwipeRefreshContent(
    private val latestContent: State<@Composable () -> Unit>,
) : @Composable () -> Unit {
    // Always renders the most recent content held by the state.
    @Composable
    override fun invoke() {
        // Reading the state inside composition makes content changes trigger recomposition here.
        latestContent.value.invoke()
    }
}
