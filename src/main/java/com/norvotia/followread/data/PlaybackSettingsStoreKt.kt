/*
 * Holds the Context-owned "playback_settings" DataStore and a builder of fixed dubbing defaults;
 * JvmName names the JVM class PlaybackSettingsStoreKt.
 */
@file:JvmName("PlaybackSettingsStoreKt")

package com.norvotia.followread.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Built in memory and never stored, with interval "0" rather than the store's default "1".
 */
fun sessionDefaultPlaybackSettingsFollowAlongDubbing(loopMode: String = "article") = PlaybackSettings(
    loopMode = loopMode,
    loopInterval = "0",
    speed = "1",
    repeatCount = "1",
    textMode = "hide",
)

/**
 * Every scope shares this one file, which is why store keys carry the scope prefix.
 */
internal val Context.playbackSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "playback_settings")
