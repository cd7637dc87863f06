/*
 * Keeps a one-time flag for the segment adjustment coach marks: check it before showing the guide,
 * then set it once the user has seen it.
 */
package com.norvotia.followread.data

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit

import kotlinx.coroutines.flow.first

/** 分段边界调整 · 首次进入教学提示已读标记。 */
object SegmentAdjustmentGuideStore {
    private val KEY_COACH_DONE = booleanPreferencesKey("segment_adjustment_coach_done_v1")

    suspend fun shouldShowCoachMarks(context: Context): Boolean {
        val p = context.applicationContext.segmentAdjustmentGuideDataStore.data.first()
        // A missing key counts as not seen, so the marks show until markCoachMarksSeen runs.
        return !(p[KEY_COACH_DONE] ?: false)
    }

    suspend fun markCoachMarksSeen(context: Context) {
        context.applicationContext.segmentAdjustmentGuideDataStore.edit { it[KEY_COACH_DONE] = true }
    }
}
