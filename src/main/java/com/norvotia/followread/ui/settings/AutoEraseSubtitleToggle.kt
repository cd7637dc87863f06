/*
 * Turns a Boolean switch callback into a write of the auto-erase subtitle beta flag to the
 * settings store.
 */
package com.norvotia.followread.ui.settings

import com.norvotia.followread.data.AsrSettingsStore
import kotlinx.coroutines.launch

private class AutoEraseSubtitleToggle(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val asrSettingsStore: AsrSettingsStore,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // The write runs in a coroutine launched in scope, so invoke returns without waiting for
        // it.
        scope.launch { asrSettingsStore.setAutoEraseSubtitleBeta(it) }
    }
}
