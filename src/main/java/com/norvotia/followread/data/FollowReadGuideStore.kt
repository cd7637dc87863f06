/*
 * Records in a preferences DataStore whether the landscape and portrait follow-read coach marks
 * have been seen, using one boolean key per orientation. Each should-show check reads one snapshot
 * and returns true until the matching mark call has written true, since a missing key counts as
 * not yet seen.
 */
package com.norvotia.followread.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

private val Context.followReadGuideDataStore by preferencesDataStore(name = "follow_read_guide")

object FollowReadGuideStore {
    private val KEY_LANDSCAPE_COACH_DONE = booleanPreferencesKey("follow_read_landscape_coach_done_v1")
    private val KEY_PORTRAIT_COACH_DONE = booleanPreferencesKey("follow_read_portrait_coach_done_v1")

    suspend fun shouldShowLandscapeCoachMarks(context: Context): Boolean {
        // first() takes a single snapshot instead of observing the store, so a later mark call
        // does not change an answer that has already been returned.
        return !(context.applicationContext.followReadGuideDataStore.data.first()[KEY_LANDSCAPE_COACH_DONE] ?: false)
    }

    suspend fun markLandscapeCoachMarksSeen(context: Context) {
        context.applicationContext.followReadGuideDataStore.edit { prefs ->
            prefs[KEY_LANDSCAPE_COACH_DONE] = true
        }
    }

    suspend fun shouldShowPortraitCoachMarks(context: Context): Boolean {
        return !(context.applicationContext.followReadGuideDataStore.data.first()[KEY_PORTRAIT_COACH_DONE] ?: false)
    }

    suspend fun markPortraitCoachMarksSeen(context: Context) {
        context.applicationContext.followReadGuideDataStore.edit { prefs ->
            prefs[KEY_PORTRAIT_COACH_DONE] = true
        }
    }
}
