/*
 * Exposes three boolean settings from the "asr_settings" Preferences DataStore as flows, each with
 * a default used until its key is written. Each suspend setter updates one key in a transactional
 * edit, and the matching flow then emits the new value.
 */
package com.norvotia.followread.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AsrSettingsStore(private val context: Context) {
    /**
     * A missing key reads as true, and a stored false overrides it.
     */
    val wifiOnlyImport: Flow<Boolean> = context.asrSettingsStore.data
        .map { prefs -> prefs[KEY_WIFI_ONLY_IMPORT] ?: true }

    val autoEraseSubtitleBeta: Flow<Boolean> = context.asrSettingsStore.data
        .map { prefs -> prefs[KEY_AUTO_ERASE_SUBTITLE_BETA] ?: true }

    /**
     * Unlike the other two flags, a missing key reads as false here.
     */
    val subtitleEraseDebugOverlay: Flow<Boolean> = context.asrSettingsStore.data
        .map { prefs -> prefs[KEY_SUBTITLE_ERASE_DEBUG_OVERLAY] ?: false }

    suspend fun setWifiOnlyImport(value: Boolean) {
        context.asrSettingsStore.edit { prefs ->
            prefs[KEY_WIFI_ONLY_IMPORT] = value
        }
    }

    suspend fun setAutoEraseSubtitleBeta(value: Boolean) {
        context.asrSettingsStore.edit { prefs ->
            prefs[KEY_AUTO_ERASE_SUBTITLE_BETA] = value
        }
    }

    suspend fun setSubtitleEraseDebugOverlay(value: Boolean) {
        context.asrSettingsStore.edit { prefs ->
            prefs[KEY_SUBTITLE_ERASE_DEBUG_OVERLAY] = value
        }
    }

    companion object {
        /**
         * These names are the stored identifiers, so renaming one orphans saved values and brings
         * the default back.
         */
        private val KEY_WIFI_ONLY_IMPORT = booleanPreferencesKey("wifi_only_import")
        private val KEY_AUTO_ERASE_SUBTITLE_BETA = booleanPreferencesKey("auto_erase_subtitle_beta")
        private val KEY_SUBTITLE_ERASE_DEBUG_OVERLAY = booleanPreferencesKey("subtitle_erase_debug_overlay")
    }
}
