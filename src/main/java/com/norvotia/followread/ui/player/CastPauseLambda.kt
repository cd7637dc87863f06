/*
 * Asks the TV cast session to pause and discards any exception the call throws.
 */
package com.norvotia.followread.ui.player

import com.norvotia.followread.ui.cast.TvCastSession

internal class CastPauseLambda(
    private val tvCastSession: TvCastSession,
) {
    suspend operator fun invoke() {
        runCatching { tvCastSession.pause() }
    }
}
