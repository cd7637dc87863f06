/*
 * Tests dubbing in MainActivity under Robolectric on a seeded local video, with MicrophoneStandIn
 * playing a spoken file as the microphone's input. The open method grants the record permission,
 * builds the activity, waits for the home page and then navigates its NavController to the dubbing
 * route. The recordTake method moves both clocks through the countdown and a short recording. The
 * galleryEntries method points Robolectric's content resolver at temporary files, so an exported
 * video can be read back and measured with ffprobe. The coach marks are marked seen before each
 * test.
 */
package com.norvotia.followread.ui.player

import android.Manifest
import android.app.Application
import android.content.ContentUris
import android.content.pm.ActivityInfo
import android.provider.MediaStore
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.norvotia.followread.MainActivity
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.TestHost.shows
import com.norvotia.followread.TestHost.waitFor
import com.norvotia.followread.TestHost.waitForText
import com.norvotia.followread.backend.SeededMaterial
import com.norvotia.followread.data.DubbingGuideStore
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.local.AppDatabase
import com.norvotia.followread.host.MicrophoneStandIn
import com.norvotia.followread.navigation.Route
import com.norvotia.followread.ui.player.PlayerTestSupport.advance
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Dubbing (配音实战) from MainActivity on a small video whose sound is real speech. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicrophoneStandIn::class])
class DubbingTest {
    /**
     * An empty rule launches no activity; it finds the one each test builds with Robolectric in
     * open.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = TestHost.backend()
    /**
     * Re-read on each use, this is the shadow of the app's content resolver, used to route
     * inserted video entries to files and to inspect the inserts.
     */
    private val resolver get() = shadowOf(app.contentResolver)

    @Before
    fun coachSeen() = runBlocking { DubbingGuideStore.markCoachMarksSeen(app) }

    /**
     * The permission is granted before the activity is built so the screen may record, and the
     * route is navigated only once the home page's text shows; the wait for 已录 holds until the
     * dubbing screen shows its count of recorded takes.
     */
    private fun open(material: SeededMaterial): MainActivity {
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitForText("每日打卡")
        PlayerTestSupport.navController(activity).navigate(Route.FollowAlong.createDubbing(material.publicId))
        compose.waitFor { compose.shows("已录", substring = true) }
        return activity
    }

    /**
     * Unlike onNodeWithContentDescription, this does not fail when no node or several nodes match.
     */
    private fun has(description: String) = compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()

    /** Records one take of [speech]: mic, the 3-second countdown, one and a half seconds of video, mic again. */
    private fun recordTake(speech: File, takesBefore: Int) {
        MicrophoneStandIn.speech = speech
        compose.onNodeWithContentDescription("开始配音").performClick()
        // Each check first moves the clocks 500 ms, which carries the countdown through; with
        // takesBefore 1 it waits for 第 2 段.
        compose.waitFor { compose.advance(500); compose.shows("录音中… 第 ${takesBefore + 1} 段") }
        compose.advance(1500)
        compose.onNodeWithContentDescription("停止配音").performClick()
        // The count of recorded takes must reach takesBefore + 1 before the next take is started.
        compose.waitForText("已录 ${takesBefore + 1} 段")
    }

    /** The gallery's files: Robolectric's content resolver numbers inserted entries; each gets its own file. */
    private val gallery = java.nio.file.Files.createTempDirectory("gallery").toFile()

    /**
     * Registers a supplier for video entries 1 to 20, so whichever of those ids the resolver gives
     * an export writes to that id's file, and returns only files with bytes; before an export the
     * list is empty, and after it the list holds the one written file.
     */
    private fun galleryEntries(): List<File> {
        for (id in 1L..20L) {
            resolver.registerOutputStreamSupplier(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)) {
                FileOutputStream(File(gallery, "$id.mp4"))
            }
        }
        return gallery.listFiles().orEmpty().filter { it.length() > 0 }
    }

    @Test
    fun twoTakesArePlayedAndExportedAsTheVideosSound() {
        val material = PlayerTestSupport.seedLocalMaterial(
            backend, listOf("Welcome to the city.", "Here is the old market and the river.", "We will walk along the bridge later."), video = true,
        )
        open(material)
        val first = TestHost.speak("Hello there.")
        val second = TestHost.speak("This is my own voice.")
        recordTake(first, 0)
        recordTake(second, 1)

        compose.onNodeWithContentDescription("试听本条").performClick()
        compose.waitFor { compose.advance(100); compose.shows("正在试听") }
        compose.onNodeWithText("播放完整配音").performClick()
        compose.waitFor { compose.advance(100); compose.shows("正在播放完整配音") }

        // The suppliers must be registered before the export inserts its entry.
        galleryEntries()
        compose.onNodeWithText("导出完整配音").performClick()
        // The export's error message names ffmpeg's exit, so merging runs ffmpeg; up to 60 s is
        // allowed for the result toast.
        compose.waitFor(60_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已导出到相册（DCIM/FollowReadDubbing）", ShadowToast.getTextOfLatestToast())
        val exported = galleryEntries().single()
        val entry = resolver.insertStatements.single().contentValues
        assertEquals("DCIM/FollowReadDubbing", entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // The picture is kept and the sound is the two takes, one after the other.
        assertTrue(PlayerTestSupport.durationSec(exported, "v:0") > 0)
        // The takes are measured the same way as the export, so the exported audio must last their
        // sum to within 0.3 s.
        val takes = PlayerTestSupport.durationSec(first) + PlayerTestSupport.durationSec(second)
        assertEquals(takes, PlayerTestSupport.durationSec(exported), 0.3)
    }

    @Test
    fun leavingDubbingFreesTheOrientation() {
        val material = PlayerTestSupport.seedLocalMaterial(backend, listOf("Welcome to the city."), video = true)
        val activity = open(material)
        // While dubbing, the activity asks for landscape; popping back to home must hand the
        // orientation back as unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        PlayerTestSupport.navController(activity).popBackStack()
        compose.waitForText("每日打卡")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun anExportFfmpegCannotMakeIsReportedWithFfmpegsExit() = runBlocking<Unit> {
        val material = PlayerTestSupport.seedLocalMaterial(backend, listOf("Welcome to the city."), video = true)
        // A saved draft whose take is no audio at all.
        val broken = File.createTempFile("take", ".m4a").apply { writeText("not audio") }
        // The draft is saved before the screen opens, so the screen loads it as one recorded take.
        MediaCacheRepository(app, AppDatabase.getInstance(app).localMaterialDao()).persistDubbing(material.publicId, listOf(broken.path))
        open(material)
        compose.waitForText("已录 1 段")
        compose.onNodeWithText("导出完整配音").performClick()
        compose.waitFor(60_000) { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast()!!.startsWith("合并配音失败：ffmpeg exit="))
        // The failed export adds no gallery entry, and the screen can still start recording.
        assertEquals(0, resolver.insertStatements.size)
        assertTrue(has("开始配音"))
    }
}
