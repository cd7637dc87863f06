/*
 * Declares one DataStore per process named "asr_settings", which every AsrSettingsStore reaches
 * through this Context extension.
 */
@file:JvmName("AsrSettingsStoreKt")

package com.norvotia.followread.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.asrSettingsStore: DataStore<Preferences> by preferencesDataStore(name = "asr_settings")
