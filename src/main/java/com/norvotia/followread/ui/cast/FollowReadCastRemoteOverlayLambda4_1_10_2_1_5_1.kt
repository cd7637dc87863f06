package com.norvotia.followread.ui.cast

/**
 * Behaves the same as the other dismiss forwarder: it only calls onDismissTvPlaybackSettings.
 */
internal class FollowReadCastRemoteOverlayLambda4_1_10_2_1_5_1(
    private val onDismissTvPlaybackSettings: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onDismissTvPlaybackSettings()
    }
}
