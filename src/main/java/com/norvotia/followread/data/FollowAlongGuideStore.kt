/*
 * Remembers in its own Preferences DataStore file whether the landscape follow-along coach marks
 * have been shown. It keeps this apart from the dubbing guide flag but works the same way: one
 * snapshot read decides whether to show them, and a write sets the flag to true for good.
 */
package com.norvotia.followread.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

private val Context.followAlongGuideDataStore by preferencesDataStore(name = "follow_along_guide")

object FollowAlongGuideStore {
    private val KEY_COACH_DONE = booleanPreferencesKey("follow_along_landscape_coach_done_v1")

    suspend fun shouldShowCoachMarks(context: Context): Boolean {
        val prefs = context.applicationContext.followAlongGuideDataStore.data.first()
        // An absent key is read as false, so the marks show until the first successful save.
        return !(prefs[KEY_COACH_DONE] ?: false)
    }

    // Writing true again is harmless, and nothing here ever clears the flag.
    suspend fun markCoachMarksSeen(context: Context) {
        context.applicationContext.followAlongGuideDataStore.edit { prefs ->
            prefs[KEY_COACH_DONE] = true
        }
    }
}
