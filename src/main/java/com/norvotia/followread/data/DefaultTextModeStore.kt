/*
 * Keeps the default text mode as a free-form string in a Preferences DataStore named
 * default_text_mode. defaultTextMode emits the saved value on each change, falling back to "after"
 * until something is written, and setDefaultTextMode replaces it.
 */
package com.norvotia.followread.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.textModeStore: DataStore<Preferences> by preferencesDataStore(name = "default_text_mode")

class DefaultTextModeStore(private val context: Context) {

    /** The raw saved mode string. Defaults to "after". */
    val defaultTextMode: Flow<String> = context.textModeStore.data.map { prefs ->
        prefs[KEY] ?: "after"
    }

    // The mode is saved without checks, so any string passed here is exactly what defaultTextMode
    // emits next.
    suspend fun setDefaultTextMode(mode: String) {
        context.textModeStore.edit { prefs -> prefs[KEY] = mode }
    }

    companion object {
        private val KEY = stringPreferencesKey("default_text_mode")
    }
}
