package com.norvotia.followread

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaFormat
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
import org.robolectric.shadows.MediaCodecInfoBuilder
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

    fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
        onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    fun ComposeTestRule.waitForText(text: String) = waitFor { shows(text) }

    /**
     * Offers the audio decoders a device has (MP3, AAC, Opus, Vorbis, FLAC, raw PCM) to MediaCodec, so
     * media3 ExoPlayer finds a decoder for each track as on a phone. Robolectric's codec hands each
     * input buffer on unchanged, with its time stamps, so playback advances through the media.
     */
    fun offerMediaCodecs() {
        for (mime in listOf("audio/mpeg", "audio/mp4a-latm", "audio/opus", "audio/vorbis", "audio/flac", "audio/raw")) {
            val name = "host.decoder." + mime.substringAfter('/')
            val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false).build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(caps).build())
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) })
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
