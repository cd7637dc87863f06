/*
 * Declares the one preferences DataStore, file "legal_consent", that ConsentStore reads and writes
 * through this Context extension.
 */
@file:JvmName("ConsentStoreKt")

package com.norvotia.followread.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.consentDataStore: DataStore<Preferences> by preferencesDataStore(name = "legal_consent")
