/*
 * Tests the follow-along screen in MainActivity on an audio-only material of three spoken
 * sentences, with MicrophoneStandIn as the microphone and DecodingMediaExtractor decoding media
 * through ffmpeg. The open method seeds the material, grants or denies the record permission,
 * builds the activity and navigates to a route built from the material's id; it must run before
 * pixels, which reads the activity. Waveforms are checked by drawing the whole window into a
 * bitmap, which the native graphics mode makes real, and counting the pixels inside a row's
 * semantics bounds that pass a colour test. Recorded takes are the files under the cache's
 * follow_along folder.
 */
package com.norvotia.followread.ui.player

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.norvotia.followread.MainActivity
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.TestHost.shows
import com.norvotia.followread.TestHost.waitFor
import com.norvotia.followread.TestHost.waitForText
import com.norvotia.followread.data.FollowAlongGuideStore
import com.norvotia.followread.host.MicrophoneStandIn
import com.norvotia.followread.navigation.Route
import com.norvotia.followread.ui.player.PlayerTestSupport.advance
import java.io.File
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
import org.robolectric.annotation.GraphicsMode

/** Follow-along (跟读区) from MainActivity on a material whose sentences are real speech. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The screen turns the phone to landscape.
@Config(qualifiers = "w891dp-h411dp-land", shadows = [MicrophoneStandIn::class, DecodingMediaExtractor::class])
class FollowAlongTest {
    /**
     * An empty rule launches no activity; open builds one with Robolectric.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = TestHost.backend()
    private lateinit var activity: MainActivity
    /**
     * There are three sentences, so the screen's position reads 第 n / 3 句.
     */
    private val texts = listOf("Good morning everyone.", "The weather is fine today.", "Let us go for a walk.")

    @Before
    fun coachSeen() = runBlocking { FollowAlongGuideStore.markCoachMarksSeen(app) }

    private fun open(route: (String) -> String, micAllowed: Boolean = true) {
        val material = PlayerTestSupport.seedLocalMaterial(backend, texts, video = false)
        if (micAllowed) shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        else shadowOf(app as Application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitForText("每日打卡")
        PlayerTestSupport.navController(activity).navigate(route(material.publicId))
    }

    /** Pixels of the named waveform row that [test] accepts. */
    private fun pixels(row: String, test: (Int) -> Boolean): Int {
        val root = activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        val r = compose.onNodeWithContentDescription(row).fetchSemanticsNode().boundsInWindow
        // Counts every pixel whose x runs from the bounds' left up to their right and whose y runs
        // from top up to bottom, with the edges truncated to whole pixels; a 100 by 40 pixel row
        // that passes everywhere gives 4000.
        return (r.left.toInt() until r.right.toInt()).sumOf { x -> (r.top.toInt() until r.bottom.toInt()).count { y -> test(screen.getPixel(x, y)) } }
    }

    private fun has(description: String) = compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Strong red means a red channel above 140, with green and blue each below 90.
     */
    private val red = { c: Int -> Color.red(c) > 140 && Color.green(c) < 90 && Color.blue(c) < 90 }
    /**
     * Anything but near-black counts: the channel sum must exceed 30, so (10, 10, 11) counts and
     * (10, 10, 10) does not; an empty row must count none.
     */
    private val drawn = { c: Int -> Color.red(c) + Color.green(c) + Color.blue(c) > 30 }

    /**
     * Empty when the folder does not exist yet.
     */
    private fun takes() = File(app.cacheDir, "follow_along").listFiles().orEmpty().toList()

    @Test
    fun aTakeIsRecordedPlayedBackAndDrawnBesideTheOriginal() {
        open(Route.FollowAlong::create)
        compose.waitForText("第 1 / 3 句")
        // The original's waveform must be drawn before the empty take row is measured.
        compose.waitFor { !compose.shows("暂无波形") }
        assertEquals(0, pixels("我的录音波形", drawn))

        MicrophoneStandIn.speech = TestHost.speak(texts[0])
        compose.onNodeWithContentDescription("录音").performClick()
        compose.waitFor { has("停止录音") }
        compose.advance(1500)
        compose.onNodeWithContentDescription("停止录音").performClick()
        // More than 200 drawn pixels in the take's row show its waveform; up to 20 s is allowed
        // for it to appear.
        compose.waitFor(20_000) { pixels("我的录音波形", drawn) > 200 }
        assertEquals(1, takes().size)
        assertTrue(PlayerTestSupport.durationSec(takes().single()) > 1.0)
        assertEquals(0, pixels("我的录音波形", red))

        // Playing the take colours its waveform up to the playback position.
        compose.onNodeWithContentDescription("播放我的录音").performClick()
        // Each check moves the clocks 200 ms so playback runs, until more than 50 pixels of the
        // row are red.
        compose.waitFor(20_000) {
            compose.advance(200)
            pixels("我的录音波形", red) > 50
        }
    }

    @Test
    fun theFavouriteRouteOpensOnTheGivenSentenceAndKeepsItWhenStarred() {
        // Index 1 opens on the second of the three sentences.
        open({ Route.FollowAlong.createFromPractice(it, 1) })
        compose.waitForText("第 2 / 3 句")
        compose.onNodeWithContentDescription("收藏").performClick()
        compose.waitFor { has("取消收藏") }
        assertTrue(compose.shows("第 2 / 3 句"))
    }

    @Test
    fun withoutTheMicrophonePermissionNoTakeIsRecorded() {
        open(Route.FollowAlong::create, micAllowed = false)
        compose.waitForText("第 1 / 3 句")
        compose.onNodeWithContentDescription("录音").performClick()
        // Time passes as it would during a take, yet the stop button must not appear and playing
        // finds no take file.
        compose.advance(1500)
        compose.waitForIdle()
        assertTrue(!has("停止录音"))
        compose.onNodeWithContentDescription("播放我的录音").performClick()
        assertEquals(emptyList<File>(), takes())
    }
}
