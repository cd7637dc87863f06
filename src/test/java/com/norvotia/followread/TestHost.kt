package com.norvotia.followread

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioTrack
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.SystemClock
import android.view.Surface
import java.nio.ByteBuffer
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.norvotia.followread.backend.BackendStandIn
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.data.consentDataStore
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** What the Android host does for these tests: launch intents, run the main looper, wait for background work. */
object TestHost {
    val app: Context get() = ApplicationProvider.getApplicationContext()

    /** The backend stand-in, emptied, with the app's base-URL setting pointed at it. */
    fun backend(): BackendStandIn = BackendStandIn.shared().also {
        System.setProperty("followread.apiBaseUrl", it.baseUrl)
        it.reset()
    }

    /** Logged out: no saved tokens. */
    fun resetSession() = runBlocking { TokenStore(app).clearTokens() }

    /** The launcher's intent for this app, resolved through the manifest. */
    fun launcherIntent(): Intent =
        app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    fun launchSplash(intent: Intent = launcherIntent()): ActivityController<SplashActivity> =
        Robolectric.buildActivity(SplashActivity::class.java, intent).setup()

    /** Runs the main looper until [condition] holds; coroutines on IO threads get real time. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(10)
        }
    }

    /** DataStore files outlive a test inside one JVM; each test starts from a fresh install. */
    fun resetConsent() = runBlocking { app.consentDataStore.edit { it.clear() } }

    fun startedActivity(from: Activity): Intent? = shadowOf(from).nextStartedActivity

    /** Lets Compose, the main looper and background work run until [condition] holds. */
    fun ComposeTestRule.waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            waitForIdle()
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /**
     * As [waitFor], but moves the Compose and main-looper clocks 500 ms a step, so that delays in effects
     * (an import poll) run out while the servers work; [describe] says what was waited on.
     */
    fun ComposeTestRule.waitRunning(timeoutMs: Long, describe: () -> String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting: ${describe()}" }
            mainClock.advanceTimeBy(500)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
            Thread.sleep(50)
        }
    }

    fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
        onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    fun ComposeTestRule.waitForText(text: String) = waitFor { shows(text) }

    /**
     * Offers the audio decoders a device has (MP3, AAC, Opus, Vorbis, FLAC, raw PCM) to MediaCodec, so
     * media3 ExoPlayer finds a decoder for each track as on a phone. Robolectric's codec does not
     * decode: an MP3 or AAC frame comes out as silent PCM of the frame's length (1152/576 or 1024
     * samples), other input is handed on whole frames at a time, so playback time runs as on a device
     * (with [PacedAudioTrack] and the main looper's clock moving).
     */
    fun offerMediaCodecs() {
        for (mime in listOf("audio/mpeg", "audio/mp4a-latm", "audio/opus", "audio/vorbis", "audio/flac", "audio/raw")) {
            val name = "host.decoder." + mime.substringAfter('/')
            val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false).build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(caps).build())
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, SilentPcmDecoder(mime)))
        }
    }

    private class SilentPcmDecoder(private val mime: String) : ShadowMediaCodec.CodecConfig.Codec {
        private var channels = 2
        private var sampleRate = 44100

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            val samples = when (mime) {
                "audio/mpeg" -> if (sampleRate >= 32000) 1152 else 576
                "audio/mp4a-latm" -> 1024
                else -> 0
            }
            if (!input.hasRemaining()) return
            if (samples > 0) {
                output.put(ByteArray(samples * channels * 2))
            } else {
                val frame = channels * 2
                val bytes = ByteArray(input.remaining() - input.remaining() % frame)
                input.get(bytes)
                output.put(bytes)
            }
            input.position(input.limit())
        }
    }

    /** [text] spoken by Debian's espeak-ng into a WAV file in a new temp dir. */
    fun speak(text: String): java.io.File {
        val out = java.io.File(java.nio.file.Files.createTempDirectory("speech").toFile(), "speech.wav")
        val process = ProcessBuilder("espeak-ng", "-v", "en-us+m1", "-s", "140", "-w", out.path, text)
            .redirectErrorStream(true).start()
        val log = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0 && out.length() > 44) { "espeak-ng failed: $log" }
        return out
    }
}

/**
 * The audio output of a device: it plays the PCM written to it at the track's sample rate as the
 * (Robolectric) clock moves, instead of taking it all at once. Tests that play media name it in
 * `@Config(shadows = [PacedAudioTrack::class])`.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var playedFrames = 0L
    private var sinceMs = 0L
    private var wasPlaying = false

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val written = super.getPlaybackHeadPosition().toLong()
        val now = SystemClock.uptimeMillis()
        if (wasPlaying) playedFrames += (now - sinceMs) * track.sampleRate / 1000
        sinceMs = now
        wasPlaying = track.playState == AudioTrack.PLAYSTATE_PLAYING
        playedFrames = playedFrames.coerceAtMost(written)
        return playedFrames.toInt()
    }
}
