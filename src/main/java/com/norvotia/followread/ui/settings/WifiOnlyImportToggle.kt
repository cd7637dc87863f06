/*
 * Turns a Boolean switch callback into a write of the Wi-Fi-only import flag to the settings
 * store.
 */
package com.norvotia.followread.ui.settings

import com.norvotia.followread.data.AsrSettingsStore
import kotlinx.coroutines.launch

/** 仅 Wi-Fi 导入开关 */
private class WifiOnlyImportToggle(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val asrSettingsStore: AsrSettingsStore,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // This is launched in scope, so invoke returns at once and the toggle does not wait for
        // the write.
        scope.launch { asrSettingsStore.setWifiOnlyImport(it) }
    }
}
