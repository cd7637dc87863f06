package com.norvotia.followread.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore for this file name; a second instance fails at runtime.
 */
private val Context.sentencePracticeStore: DataStore<Preferences> by preferencesDataStore(name = "sentence_practice")
