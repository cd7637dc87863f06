package com.norvotia.followread.ui.cast

/**
 * Forwards to the dismiss callback captured at construction; changes no settings itself.
 */
internal class FollowReadCastRemoteOverlayLambda4_1_10_2_1_1_1_1(
    private val onDismissTvPlaybackSettings: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onDismissTvPlaybackSettings()
    }
}
