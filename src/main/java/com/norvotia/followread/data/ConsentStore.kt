/*
 * Keeps the accepted legal-text versions in a preferences DataStore and checks them against the
 * required ones. Reads take one snapshot, the data flow's first value; recordConsent writes both
 * versions and a timestamp in one edit.
 */
package com.norvotia.followread.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class ConsentStore(private val context: Context) {
    suspend fun agreedUserAgreementVersion(): String? =
        context.consentDataStore.data.first()[KEY_USER_AGREEMENT]

    suspend fun agreedPrivacyPolicyVersion(): String? =
        context.consentDataStore.data.first()[KEY_PRIVACY_POLICY]

    /**
     * Its defaults equal the strings needsConsent checks, so a call without arguments clears the
     * need for consent.
     */
    suspend fun recordConsent(
        userAgreementVersion: String = "2026-05-13",
        privacyPolicyVersion: String = "2026-04-29",
    ) {
        context.consentDataStore.edit { prefs ->
            prefs[KEY_USER_AGREEMENT] = userAgreementVersion
            prefs[KEY_PRIVACY_POLICY] = privacyPolicyVersion
            prefs[KEY_AGREED_AT] = System.currentTimeMillis().toString()
        }
    }

    // Consent is needed unless both stored versions match the current legal texts.
    suspend fun needsConsent(): Boolean {
        val prefs = context.consentDataStore.data.first()
        // An unwritten key reads as null, matching neither string, so a fresh install needs
        // consent.
        return prefs[KEY_USER_AGREEMENT] != "2026-05-13" ||
            prefs[KEY_PRIVACY_POLICY] != "2026-04-29"
    }

    companion object {
        private val KEY_USER_AGREEMENT = stringPreferencesKey("user_agreement_version")
        private val KEY_PRIVACY_POLICY = stringPreferencesKey("privacy_policy_version")
        private val KEY_AGREED_AT = stringPreferencesKey("agreed_at_millis")

        /**
         * Blocks the calling thread until the read finishes; the application context keeps no
         * Activity referenced.
         */
        fun hasAgreedCurrentVersionsBlocking(context: Context): Boolean = runBlocking {
            !ConsentStore(context.applicationContext).needsConsent()
        }
    }
}
