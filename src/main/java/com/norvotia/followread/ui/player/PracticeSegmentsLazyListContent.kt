/*
 * Fills a lazy list with one practice card per segment in notProficient, with every card sharing
 * one player and one set of playback states. A card counts as playing only when its segment id
 * matches the shared current id and the player reports that it is playing. The card callbacks
 * convert the segment's bounds to milliseconds, write them to the shared start and end states, and
 * seek the player to the start.
 */
package com.norvotia.followread.ui.player

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.norvotia.followread.api.models.Segment

private class PracticeSegmentsLazyListContent(
    private val notProficient: List<Segment>,
    private val currentPlayingSegmentId: MutableState<Long>,
    private val exoPlayer: ExoPlayer,
    private val currentSegmentStartMs: MutableState<Long>,
    private val currentSegmentEndMs: MutableState<Long>,
    private val currentLoopPlayCount: MutableState<Int>,
    private val uiState: State<FollowReadUiState>
) : Function1<LazyListScope, Unit> {
    override fun invoke(LazyColumn: LazyListScope) {
        LazyColumn.items(
            count = notProficient.size,
            key = null,
            contentType = { null }
        ) { index ->

        val segment = notProficient[index]
        // Keyed on exoPlayer, so a different player instance gets a fresh flag.
        val playerIsPlaying = remember(exoPlayer) { mutableStateOf(exoPlayer.isPlaying) }
        // The listener lives only while this item is composed, so items scrolled out of the list
        // stop receiving playback changes.
        DisposableEffect(exoPlayer) {
            val listener = object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    playerIsPlaying.value = isPlaying
                }
            }
            exoPlayer.addListener(listener)
            // Re-read after attaching, which covers any change between creating the state and
            // registering the listener.
            playerIsPlaying.value = exoPlayer.isPlaying
            onDispose { exoPlayer.removeListener(listener) }
        }
        val isPlaying =
            currentPlayingSegmentId.value == segment.id && playerIsPlaying.value

        // targetLoopCount becomes 0 when repeatCount does not parse as a whole number, e.g. "2.5",
        // and cards that are not playing show a current loop count of 0.
        PracticeSegmentCard(
            segment = segment,
            index = index,
            isPlaying = isPlaying,
            onPlayPause = {
                if (currentPlayingSegmentId.value == segment.id && exoPlayer.isPlaying) {
                    exoPlayer.pause()
                } else {
                    // Selecting another segment converts seconds to milliseconds, e.g. startSec
                    // 2.5 gives 2500; unlike onSetLoopPoint, this path does not reset the loop
                    // count.
                    currentPlayingSegmentId.value = segment.id
                    currentSegmentStartMs.value = (segment.startSec * 1000).toLong()
                    currentSegmentEndMs.value = (segment.endSec * 1000).toLong()
                    exoPlayer.seekTo((segment.startSec * 1000).toLong())
                    exoPlayer.play()
                }
            },
            onSetLoopPoint = {
                currentSegmentStartMs.value = (segment.startSec * 1000).toLong()
                currentSegmentEndMs.value = (segment.endSec * 1000).toLong()
                currentPlayingSegmentId.value = segment.id
                currentLoopPlayCount.value = 0
                exoPlayer.seekTo((segment.startSec * 1000).toLong())
                exoPlayer.pause()
            },
            currentLoopCount = if (isPlaying) currentLoopPlayCount.value else 0,
            targetLoopCount = uiState.value.playbackSettings.repeatCount.toIntOrNull() ?: 0
        )
        }
    }
}
