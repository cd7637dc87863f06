/*
 * Compose disposal result that removes the LocalPauseGuard from the ExoPlayer, so it stops forcing
 * pauses after disposal.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class LocalPauseGuardRemover18(
    private val exoPlayer: ExoPlayer,
    private val localPauseGuard: LocalPauseGuard,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(localPauseGuard)
    }
}
