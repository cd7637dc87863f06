/*
 * Done-button callback; like the close action, it only calls onDismissTvPlaybackSettings.
 */
package com.norvotia.followread.ui.cast

internal class SettingsPanelDoneAction(
    private val onDismissTvPlaybackSettings: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onDismissTvPlaybackSettings()
    }
}
