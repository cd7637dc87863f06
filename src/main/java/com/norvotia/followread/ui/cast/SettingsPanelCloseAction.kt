/*
 * Close-button callback that simply forwards to onDismissTvPlaybackSettings, doing nothing else.
 */
package com.norvotia.followread.ui.cast

internal class SettingsPanelCloseAction(
    private val onDismissTvPlaybackSettings: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onDismissTvPlaybackSettings()
    }
}
