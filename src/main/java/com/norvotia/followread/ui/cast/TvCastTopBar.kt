/*
 * Draws a transparent top app bar for the TV cast screen, with a white title and a white back
 * button. The back button passes the back callback, the coroutine scope, the connection flag and
 * the cast session to handleBack instead of calling onBack directly.
 */
package com.norvotia.followread.ui.cast

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun TvCastTopBar(
    onBack: () -> Unit,
    scope: CoroutineScope,
    tvCastingConnected: MutableState<Boolean>,
    tvCastSession: TvCastSession,
) {
    // The title and back-label composables are built once per composition and passed as slots.
    val tvCastTitle: @Composable () -> Unit = tvCastTitle()
    val tvCastBackLabel: @Composable () -> Unit = tvCastBackLabel()
    TopAppBar(
        title = tvCastTitle,
        navigationIcon = {
            TextButton(
                onClick = {
                    handleBack(onBack, scope, tvCastingConnected, tvCastSession)
                },
                colors = ButtonDefaults.textButtonColors(
                    contentColor = Color.White,
                ),
                content = { tvCastBackLabel() },
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
            navigationIconContentColor = Color.White,
            titleContentColor = Color.White,
            actionIconContentColor = Color.White,
        ),
    )
}
