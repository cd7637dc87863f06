package com.norvotia.followread.ui.player

import android.content.Context
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavHostController
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.backend.BackendStandIn
import com.norvotia.followread.backend.SeededMaterial
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.data.local.AppDatabase
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Seeds a material with real speech media and opens the player routes the way the app navigates. */
internal object PlayerTestSupport {
    fun run(vararg command: String): String {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val log = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command.first()} failed: $log" }
        return log
    }

    fun durationSec(media: File, stream: String = "a:0"): Double = run(
        "ffprobe", "-v", "error", "-select_streams", stream, "-show_entries", "stream=duration", "-of", "csv=p=0", media.path,
    ).trim().toDouble()

    /** [texts] spoken one after another (espeak-ng), as audio, or over a plain picture when [video]. */
    fun speechMedia(texts: List<String>, video: Boolean): File {
        val dir = Files.createTempDirectory("material").toFile()
        val list = File(dir, "list.txt").apply { writeText(texts.joinToString("\n") { "file '${TestHost.speak(it).path}'" }) }
        val speech = File(dir, "speech.wav")
        run("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "concat", "-safe", "0", "-i", list.path, speech.path)
        val out = File(dir, if (video) "material.mp4" else "material.m4a")
        if (video) {
            run(
                "ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=navy:s=160x120:r=10",
                "-i", speech.path, "-map", "0:v", "-map", "1:a", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac",
                "-shortest", out.path,
            )
        } else {
            run("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-i", speech.path, "-c:a", "aac", out.path)
        }
        return out
    }

    /** Logged in; a library material whose sentences are [texts], its media kept on the phone. */
    fun seedLocalMaterial(backend: BackendStandIn, texts: List<String>, video: Boolean): SeededMaterial = runBlocking {
        val (access, refresh) = backend.loginAs("13500000011")
        TokenStore(app).saveTokens(access, refresh)
        val media = speechMedia(texts, video)
        val seeded = backend.seedMaterial(
            "Speech ${texts.size}", Math.ceil(durationSec(media)).toInt(), segmentTexts = texts,
            fileType = if (video) "video" else "audio",
        )
        MediaCacheRepository(app, AppDatabase.getInstance(app).localMaterialDao()).saveLocalOriginal(seeded.publicId, media).getOrThrow()
        seeded
    }

    /** MainActivity's NavController, found as the observer it registers on the activity's lifecycle. */
    fun navController(activity: ComponentActivity): NavHostController {
        val map = LifecycleRegistry::class.java.getDeclaredField("observerMap").apply { isAccessible = true }
            .get(activity.lifecycle) as Iterable<*>
        for (entry in map) {
            val observer = (entry as Map.Entry<*, *>).key ?: continue
            for (field in observer.javaClass.declaredFields) {
                field.isAccessible = true
                val value = field.get(observer)
                if (value is NavHostController) return value
            }
        }
        error("no NavController on ${activity.javaClass.simpleName}")
    }

    /** Lets the host's clock and the screen's coroutine clock run, so players, countdowns and polls move on. */
    fun ComposeTestRule.advance(millis: Long) {
        mainClock.advanceTimeBy(millis)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }
}

/**
 * The host's media decoder for the tests: Robolectric's MediaExtractor serves only registered tracks,
 * so a file opened by Uri is first decoded by Debian's ffmpeg into 16-bit PCM and registered as one raw
 * audio track (Robolectric's MediaCodec hands such samples through unchanged).
 */
@Implements(android.media.MediaExtractor::class)
class DecodingMediaExtractor : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(context: Context, uri: Uri, headers: MutableMap<String, String>?) {
        val path = uri.path
        if (uri.scheme == "file" && path != null && File(path).exists()) {
            val pcm = File.createTempFile("decoded", ".pcm")
            PlayerTestSupport.run(
                "ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-i", path, "-f", "s16le", "-ac", "1", "-ar", "16000", pcm.path,
            )
            val bytes = pcm.readBytes().also { pcm.delete() }
            val format = MediaFormat.createAudioFormat("audio/raw", 16000, 1).apply {
                setLong(MediaFormat.KEY_DURATION, bytes.size / 2 * 1_000_000L / 16000)
            }
            addTrack(DataSource.toDataSource(context, uri, headers), format, bytes)
        }
        super.setDataSource(context, uri, headers)
    }
}
