package com.norvotia.followread.data

/**
 * All values are strings; defaults: sentence loop, speed, repeat and pitch 1, text hidden.
 */
data class PlaybackSettings(
    val loopMode: String = "sentence",
    val loopInterval: String = "1",
    val speed: String = "1",
    val repeatCount: String = "1",
    val textMode: String = "hide",
    val pitch: String = "1",
)
