/*
 * Stores whether personalized ads are allowed in a Preferences DataStore. Both the flow and the
 * blocking reader treat a missing key as true, and setPersonalAdsEnabled writes the key so that
 * later emissions of the flow carry the new value.
 */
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
import kotlinx.coroutines.runBlocking

private val Context.adPrivacyDataStore: DataStore<Preferences> by preferencesDataStore(name = "ad_privacy_settings")

class AdPrivacySettingsStore(private val context: Context) {

    val personalAdsEnabled: Flow<Boolean> = context.adPrivacyDataStore.data.map { prefs ->
        prefs[KEY_PERSONAL_ADS] ?: true
    }

    suspend fun setPersonalAdsEnabled(enabled: Boolean) {
        context.adPrivacyDataStore.edit { it[KEY_PERSONAL_ADS] = enabled }
    }

    companion object {
        private val KEY_PERSONAL_ADS = booleanPreferencesKey("personal_ads_enabled")

        /** 阻塞读取当前偏好，未设置时默认为 true */
        @Throws(InterruptedException::class)
        fun readEnabledBlocking(context: Context): Boolean = runBlocking {
            // first() takes only the snapshot current at call time and then stops collecting, so
            // the calling thread blocks until that single read finishes.
            context.applicationContext.adPrivacyDataStore.data.first()[KEY_PERSONAL_ADS] ?: true
        }
    }
}
