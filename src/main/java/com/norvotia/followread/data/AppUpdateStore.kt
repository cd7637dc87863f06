/*
 * Keeps one int, the latest version code the user chose to skip, in the app_update DataStore.
 */
package com.norvotia.followread.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/** The latest version the user chose to skip (DataStore "app_update"). */
private val Context.appUpdateDataStore: DataStore<Preferences> by preferencesDataStore(name = "app_update")

class AppUpdateStore(context: Context) {
    // The application context is used so that every instance reaches the one DataStore the
    // delegate holds for this file.
    private val dataStore = context.applicationContext.appUpdateDataStore

    // Reads a single snapshot; the result is null until setSkippedLatestVersionCode has run once.
    suspend fun getSkippedLatestVersionCode(): Int? = dataStore.data.first()[KEY_SKIPPED]

    suspend fun setSkippedLatestVersionCode(code: Int) {
        dataStore.edit { it[KEY_SKIPPED] = code }
    }

    private companion object {
        val KEY_SKIPPED = intPreferencesKey("skipped_latest_version_code")
    }
}
