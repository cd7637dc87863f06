/*
 * Stores the Baidu Netdisk access token in its own DataStore file and offers a one-shot read, a
 * write and a removal, all suspending.
 */
package com.norvotia.followread.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/** Baidu Netdisk OAuth access token (DataStore "baidu_pan_token"; not part of the local backup). */
private val Context.baiduPanTokenDataStore: DataStore<Preferences> by preferencesDataStore(name = "baidu_pan_token")

class BaiduPanTokenStore(context: Context) {
    private val dataStore = context.applicationContext.baiduPanTokenDataStore

    // Returns the current value once rather than as a Flow. It is null if no token was ever saved,
    // or after clear.
    suspend fun getAccessTokenOnce(): String? = dataStore.data.first()[KEY_ACCESS]

    suspend fun setAccessToken(token: String) {
        dataStore.edit { it[KEY_ACCESS] = token }
    }

    // Removing an absent key changes nothing, so clear can also be called when no token is stored.
    suspend fun clear() {
        dataStore.edit { it.remove(KEY_ACCESS) }
    }

    private companion object {
        val KEY_ACCESS = stringPreferencesKey("access_token")
    }
}
