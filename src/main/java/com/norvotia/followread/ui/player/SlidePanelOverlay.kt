/*
 * A full-screen overlay composable. An outer box draws the scrim and catches taps, and inside it
 * an animated panel aligned to the right edge holds the caller's content in a vertical scroll. The
 * panel animates in on first composition. Closing is up to the caller, who stops composing the
 * overlay when onDismiss fires, since nothing here sets the panel's target back to hidden.
 */
package com.norvotia.followread.ui.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Panel that slides in from the right edge over a dim scrim. A tap on the scrim calls [onDismiss];
 * taps inside the panel stay there.
 */
@Composable
fun SlidePanelOverlay(
    onDismiss: () -> Unit,
    content: @Composable () -> Unit
) {
    // Starting at false with a target of true makes AnimatedVisibility play the enter slide
    // instead of showing the panel already in place. remember keeps the state across
    // recompositions, so the slide runs once.
    val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.3f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss
            )
    ) {
        // An offset equal to the panel's own width starts and ends the slide fully past the right
        // edge.
        AnimatedVisibility(
            visibleState = visibleState,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally { w -> w },
            exit = slideOutHorizontally { w -> w }
        ) {
            // The empty clickable takes taps on the panel, so they never reach the scrim's
            // onDismiss. With indication set to null, neither surface shows a ripple.
            Box(
                Modifier
                    .fillMaxHeight()
                    .widthIn(min = 160.dp, max = 320.dp)
                    .background(Color.Black.copy(alpha = 0.85f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}
                    )
                    .verticalScroll(rememberScrollState())
            ) {
                content()
            }
        }
    }
}
