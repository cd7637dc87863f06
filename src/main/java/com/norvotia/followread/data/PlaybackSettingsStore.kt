/*
 * Persists five string playback preferences in one shared DataStore file, prefixing every key with
 * the scope so several stores can coexist in it. The settings flow turns each stored snapshot into
 * PlaybackSettings, filling unset keys with defaults that differ for the "follow_read" scope.
 * Setters write one key per edit, except setLoopMode under follow_read, which also resets interval
 * and repeat count.
 */
package com.norvotia.followread.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PlaybackSettingsStore(private val context: Context, private val scope: String) {
    /**
     * For scope "follow_read" this gives keys such as "follow_read_speed", which keeps scopes
     * apart inside the shared file.
     */
    private val prefix = "${scope}_"
    private val KEY_LOOP_MODE = stringPreferencesKey("${prefix}loop_mode")
    private val KEY_LOOP_INTERVAL = stringPreferencesKey("${prefix}loop_interval")
    private val KEY_SPEED = stringPreferencesKey("${prefix}speed")
    private val KEY_REPEAT_COUNT = stringPreferencesKey("${prefix}repeat_count")
    private val KEY_TEXT_MODE = stringPreferencesKey("${prefix}text_mode")

    /**
     * Emits again on every change to the file; defaults are applied on read and never written
     * back, so an empty follow_read store reads as loopMode "article" with repeatCount "3", and
     * any other scope as "sentence" with "1".
     */
    val settings: Flow<PlaybackSettings> = context.playbackSettingsDataStore.data.map { prefs: Preferences ->
        PlaybackSettings(
            loopMode = prefs[KEY_LOOP_MODE] ?: (if (scope == "follow_read") "article" else "sentence"),
            loopInterval = prefs[KEY_LOOP_INTERVAL] ?: "1",
            speed = prefs[KEY_SPEED] ?: "1",
            repeatCount = prefs[KEY_REPEAT_COUNT] ?: (if (scope == "follow_read") "3" else "1"),
            textMode = prefs[KEY_TEXT_MODE] ?: "hide",
        )
    }

    suspend fun setLoopMode(value: String) {
        if (scope == "follow_read") {
            // In follow-read, switching the loop mode also resets interval and repeat count
            when (value) {
                "article" -> {
                    // All three keys are written in one edit, so collectors never see the new mode
                    // paired with the old interval or count.
                    context.playbackSettingsDataStore.edit { it[KEY_LOOP_MODE] = value; it[KEY_LOOP_INTERVAL] = "1"; it[KEY_REPEAT_COUNT] = "3" }
                }
                "favorite", "sentence" -> {
                    context.playbackSettingsDataStore.edit { it[KEY_LOOP_MODE] = value; it[KEY_LOOP_INTERVAL] = "1"; it[KEY_REPEAT_COUNT] = "loop" }
                }
                else -> {
                    // Other modes leave interval and repeat count as they were.
                    context.playbackSettingsDataStore.edit { it[KEY_LOOP_MODE] = value }
                }
            }
        } else {
            context.playbackSettingsDataStore.edit { it[KEY_LOOP_MODE] = value }
        }
    }

    suspend fun setLoopInterval(value: String) {
        context.playbackSettingsDataStore.edit { it[KEY_LOOP_INTERVAL] = value }
    }

    suspend fun setSpeed(value: String) {
        context.playbackSettingsDataStore.edit { it[KEY_SPEED] = value }
    }

    suspend fun setRepeatCount(value: String) {
        context.playbackSettingsDataStore.edit { it[KEY_REPEAT_COUNT] = value }
    }

    suspend fun setTextMode(value: String) {
        context.playbackSettingsDataStore.edit { it[KEY_TEXT_MODE] = value }
    }
}
