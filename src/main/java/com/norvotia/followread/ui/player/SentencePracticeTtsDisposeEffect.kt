/*
 * Stops any speech in progress and shuts down the TextToSpeech engine on dispose, ignoring any
 * exception either call throws.
 */
package com.norvotia.followread.ui.player

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

/**
 * 释放 TTS 引擎。
 */
internal class SentencePracticeTtsDisposeEffect(private val tts: TextToSpeech) : DisposableEffectResult {
    override fun dispose() {
        try {
            tts.stop()
            tts.shutdown()
        } catch (_: Exception) {
        }
    }
}
