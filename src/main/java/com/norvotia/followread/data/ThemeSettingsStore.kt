/*
 * Stores the app's theme mode string in its own preferences DataStore and exposes it as a flow
 * that falls back to light when nothing has been saved.
 */
package com.norvotia.followread.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.themeSettingsStore by preferencesDataStore(name = "theme_settings")

class ThemeSettingsStore(private val context: Context) {
    val themeMode: Flow<String> = context.themeSettingsStore.data.map { prefs ->
        prefs[KEY_THEME] ?: THEME_LIGHT
    }

    // Stores any string as given; values other than the two constants are kept and emitted
    // unchanged.
    suspend fun setThemeMode(value: String) {
        context.themeSettingsStore.edit { prefs -> prefs[KEY_THEME] = value }
    }

    companion object {
        const val THEME_LIGHT = "light"
        const val THEME_DARK = "dark"

        private val KEY_THEME = stringPreferencesKey("theme")
    }
}
