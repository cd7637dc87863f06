package com.norvotia.followread.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate yields one DataStore per process for this name, so all store instances share this
 * file.
 */
private val Context.copyrightDeclarationDataStore: DataStore<Preferences>
    by preferencesDataStore(name = "copyright_declaration")

class CopyrightDeclarationStore(private val context: Context) {

    val hasAgreed: Flow<Boolean> = context.copyrightDeclarationDataStore.data
        .map { it[KEY_AGREED] ?: false }

    suspend fun hasAgreedOnce(): Boolean =
        context.copyrightDeclarationDataStore.data
            .map { it[KEY_AGREED] ?: false }
            .first()

    suspend fun markAgreed() {
        // Nothing in this class writes false, so after this both reads return true.
        context.copyrightDeclarationDataStore.edit { it[KEY_AGREED] = true }
    }

    companion object {
        private val KEY_AGREED = booleanPreferencesKey("agreed")
    }
}
