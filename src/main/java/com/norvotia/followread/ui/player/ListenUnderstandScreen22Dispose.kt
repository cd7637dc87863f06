/*
 * Stops a TV cast session when a Compose disposable effect ends, launching the connection check
 * and stop on the given scope instead of running them inside dispose.
 */
package com.norvotia.followread.ui.player

import androidx.compose.runtime.DisposableEffectResult

import com.norvotia.followread.ui.cast.TvCastSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ListenUnderstandScreen22Dispose(
    private val scope: CoroutineScope,
    private val session: TvCastSession,
) : DisposableEffectResult {
    override fun dispose() {
        scope.launch {
            // Any exception from the check or stop is caught here.
            runCatching {
                if (session.isConnected()) {
                    session.stop()
                }
            }
        }
    }
}
