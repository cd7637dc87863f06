/*
 * Persists the access and refresh tokens in the auth_tokens DataStore and copies the access token
 * into CurrentToken after every save or clear.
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

/** Login tokens (DataStore "auth_tokens"; not part of the local backup). */
private val Context.authTokenDataStore: DataStore<Preferences> by preferencesDataStore(name = "auth_tokens")

class TokenStore(context: Context) {
    private val dataStore = context.applicationContext.authTokenDataStore

    // The Flow emits again after each edit, so collectors see saves and clears; the value is null
    // when no token is stored.
    fun getAccessToken(): Flow<String?> = dataStore.data.map { it[KEY_ACCESS] }

    fun getRefreshToken(): Flow<String?> = dataStore.data.map { it[KEY_REFRESH] }

    suspend fun saveTokens(accessToken: String, refreshToken: String) {
        dataStore.edit {
            it[KEY_ACCESS] = accessToken
            it[KEY_REFRESH] = refreshToken
        }
        // CurrentToken is updated only after the edit has completed. If edit throws, CurrentToken
        // keeps its previous value.
        CurrentToken.accessToken = accessToken
    }

    suspend fun clearTokens() {
        dataStore.edit {
            it.remove(KEY_ACCESS)
            it.remove(KEY_REFRESH)
        }
        // Reset only after both keys are gone, in the same order as saveTokens.
        CurrentToken.accessToken = null
    }

    private companion object {
        val KEY_ACCESS = stringPreferencesKey("access_token")
        val KEY_REFRESH = stringPreferencesKey("refresh_token")
    }
}
