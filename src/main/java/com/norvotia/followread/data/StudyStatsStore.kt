package com.norvotia.followread.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Kept at top level so only one DataStore ever opens the "study_stats" file.
 */
private val Context.studyStatsStore: DataStore<Preferences> by preferencesDataStore(name = "study_stats")
