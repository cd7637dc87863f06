/*
 * Declares the Preferences DataStore, file segment_adjustment_guide, that holds the coach-mark
 * flag SegmentAdjustmentGuideStore reads and writes.
 */
@file:JvmName("SegmentAdjustmentGuideStoreKt")

package com.norvotia.followread.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.segmentAdjustmentGuideDataStore: DataStore<Preferences> by preferencesDataStore(name = "segment_adjustment_guide")
