/*
 * Draws a 56 dp loop-mode icon button that cycles the stored loop mode through article, sentence
 * and, when some segment is not proficient, favorite. A click saves the next mode through the view
 * model and then calls applyFollowReadLoopModeSeek to move the player for that mode. Each layout
 * pass also writes the button's window bounds into the shared coach rects.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer

import com.norvotia.followread.api.models.Segment
import com.norvotia.followread.data.PlaybackSettings

internal class LoopModeButton(
    private val segments: List<Segment>,
    private val settings: PlaybackSettings,
    private val viewModel: FollowReadViewModel,
    private val totalDurationSec: Double,
    private val exoPlayer: ExoPlayer,
    private val coachRects: MutableState<FollowReadPortraitCoachLayoutRects>,
) {
    @Composable
    operator fun invoke() {
        val hasWrong = segments.any { it.isNotProficient }
        // "favorite" is only offered when some segment is not yet proficient
        val rotation =
            buildList {
                add("article")
                add("sentence")
                if (hasWrong) add("favorite")
            }
        val currentMode =
            if (settings.loopMode == "favorite" && !hasWrong) "article" else settings.loopMode
        IconButton(
            onClick = onClick@{
                if (segments.isEmpty()) return@onClick
                // If the stored mode is not in the rotation, indexOf returns -1; coercing it to 0
                // makes the next mode sentence.
                val idx = rotation.indexOf(currentMode).coerceIn(0, rotation.lastIndex)
                // When favorite is offered, the rotation has three entries, so favorite at index 2
                // wraps to (2+1)%3 = 0, which is article.
                val next = rotation[(idx + 1) % rotation.size]
                viewModel.setLoopMode(next)
                com.norvotia.followread.ui.player.applyFollowReadLoopModeSeek(
                    next, segments, totalDurationSec, exoPlayer, viewModel
                )
            },
            modifier = Modifier
                .size(56.dp)
                .onGloballyPositioned { c ->
                    coachRects.value = coachRects.value.copy(loopMode = c.boundsInWindow())
                },
            content = {
                LoopModeIcon(
                    mode = currentMode,
                    modifier = Modifier.size(28.dp),
                )
            },
        )
    }
}
