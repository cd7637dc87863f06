package com.norvotia.followread.ui.player

import android.app.Activity
import android.os.Looper
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.norvotia.followread.MainActivity
import com.norvotia.followread.PacedAudioTrack
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.TestHost.shows
import com.norvotia.followread.TestHost.waitFor
import com.norvotia.followread.TestHost.waitForText
import com.norvotia.followread.api.CreateLocalMaterialBody
import com.norvotia.followread.api.CreateOrderBody
import com.norvotia.followread.backend.SeededMaterial
import com.norvotia.followread.data.FollowReadGuideStore
import com.norvotia.followread.data.PlaybackSettingsStore
import com.norvotia.followread.data.RecentStudyCache
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.data.local.AppDatabase
import com.norvotia.followread.di.NetworkModule
import com.norvotia.followread.ui.main.MainTab
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The follow-read page (P1, P2, P4) from MainActivity, logged in on the backend stand-in, playing real speech. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class FollowReadTest {
    /**
     * An empty rule launches no activity; launchMain builds one with Robolectric.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = TestHost.backend()
    private val sentences = listOf("Good morning everyone.", "The train leaves at nine.", "Please take your seats now.")
    private val phone = "13500000002"

    @Before
    fun loggedIn() = runBlocking<Unit> {
        TestHost.offerMediaCodecs()
        // Tokens are stored before any activity is launched, so the app finds the session on
        // start.
        val (access, refresh) = backend.loginAs(phone)
        TokenStore(app).saveTokens(access, refresh)
        RecentStudyCache(app).clearAll()
        FollowReadGuideStore.markPortraitCoachMarksSeen(app)
    }

    /**
     * Built on first use, after loggedIn has saved the tokens, from the database's DAOs and the
     * app's API service.
     */
    private val repo by lazy { AppDatabase.getInstance(app).let { StudyRepository(NetworkModule.apiService, it.segmentDao(), it.coreAnalysisDao(), null) } }

    /**
     * Standard error is merged into the output, which is read to the end before waiting; a
     * non-zero exit fails with that output as the message.
     */
    private fun run(vararg cmd: String) {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { out }
    }

    /** A library material whose media is the sentences spoken by espeak-ng (as MP3), studied once so Home lists it. */
    private fun seedSpokenMaterial(title: String): SeededMaterial = runBlocking {
        val wav = TestHost.speak(sentences.joinToString(" "))
        val mp3 = File(wav.parentFile, "speech.mp3")
        run("ffmpeg", "-y", "-loglevel", "error", "-i", wav.path, "-ar", "44100", mp3.path)
        // 16-bit mono PCM at 22050 Hz after a 44-byte header.
        val seconds = ((wav.length() - 44) / 2 / 22050.0).toInt().coerceAtLeast(3)
        val m = backend.seedMaterial(title, seconds, segmentTexts = sentences)
        backend.setMedia(m.publicId, mp3, "audio/mpeg")
        // With getOrThrow, a failed list fetch or study record fails the setup.
        repo.getMaterials().getOrThrow()
        repo.recordStudy(m.id).getOrThrow()
        m
    }

    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Read only when playUntil times out; it needs launchMain to have run.
     */
    private val main: Activity get() = controller.get()

    private fun launchMain(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()

    /** Leaves the app as a user does, so that no player or page of one test runs on into the next. */
    @After
    fun leave() {
        // Skipped when the test launched nothing; the calls take the activity down its lifecycle
        // to destroyed, and the idle runs what the teardown posted.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Retries for up to 10 s of wall time, sleeping 50 ms and letting Compose settle between
     * tries, as the row may not be in the list yet. The scroll uses the last scrollable node, and
     * after the deadline the last AssertionError is rethrown.
     */
    private fun scrollTo(text: String): SemanticsNodeInteraction {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            try {
                compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text))
                return compose.onNodeWithText(text)
            } catch (e: AssertionError) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(50)
                compose.waitForIdle()
            }
        }
    }

    private fun openFromHome(title: String) {
        compose.waitForText("每日打卡")
        scrollTo(title).performClick()
        compose.waitForText("精听理解")
        compose.waitForText(sentences[0])
    }

    /** The sentence row drawn as the current one (bold). */
    private fun isCurrent(text: String): Boolean {
        // Returns false when no node has the text; otherwise the first node's text layout is
        // requested and its style's weight compared with SemiBold.
        val node = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().firstOrNull() ?: return false
        val layout = mutableListOf<TextLayoutResult>()
        node.config[SemanticsActions.GetTextLayoutResult].action?.invoke(layout)
        return layout.firstOrNull()?.layoutInput?.style?.fontWeight == FontWeight.SemiBold
    }

    private fun player(activity: Activity): ExoPlayer {
        // Searches depth-first over the view tree, returning the first PlayerView found.
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Fails the test when there is no PlayerView or its player is not an ExoPlayer.
        return find(activity.window.decorView)!!.player as ExoPlayer
    }

    /** Lets time pass on the main looper's clock (the player's, the audio output's) and Compose's until [condition] holds. */
    private fun playUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        // The limit is wall-clock time, while each loop moves both the looper's and Compose's
        // clocks by 40 ms; on timeout the message gives the player's state, position and error.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) {
                player(main).run { "timed out while playing: state $playbackState, at $currentPosition ms, error $playerError" }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            compose.mainClock.advanceTimeBy(40)
        }
    }

    @Test
    fun openedFromHomeItPlaysTheSpeechAndTheCurrentSentenceAdvances() {
        seedSpokenMaterial("Station talk")
        launchMain()
        openFromHome("Station talk")
        // The first sentence must be current before 播放 is tapped; the following waits need
        // playback to reach the second and then the third.
        playUntil { isCurrent(sentences[0]) }

        compose.onNodeWithContentDescription("播放").performClick()
        playUntil { isCurrent(sentences[1]) }
        playUntil { isCurrent(sentences[2]) }
    }

    @Test
    fun theLibraryRowOpensTheMaterial() {
        seedSpokenMaterial("Library talk")
        launchMain()
        compose.waitForText("每日打卡")
        // onLast picks the last node with the tab's label, so the call does not fail when the
        // label shows more than once.
        compose.onAllNodes(hasText(MainTab.HISTORY.label)).onLast().performClick()
        scrollTo("Library talk").performClick()
        compose.waitForText("精听理解")
        sentences.forEach { compose.waitForText(it) }
    }

    @Test
    fun loopModeSpeedAndTextModeTakeEffect() = runBlocking<Unit> {
        seedSpokenMaterial("Settings talk")
        val activity = launchMain()
        openFromHome("Settings talk")

        compose.onNodeWithContentDescription("篇循环").performClick()
        compose.waitFor { compose.onAllNodes(hasContentDescription("句循环")).fetchSemanticsNodes().isNotEmpty() }
        // One tap switches the loop from 篇循环 to 句循环 and stores sentence in the follow_read
        // playback settings.
        assertEquals("sentence", PlaybackSettingsStore(app, "follow_read").settings.first().loopMode)

        compose.onNodeWithText("⚙").performClick()
        compose.onNodeWithText("1.5×").performClick()
        compose.waitFor { player(activity).playbackParameters.speed == 1.5f }

        compose.onNodeWithText("完成").performClick()
        // 只显示字幕 → 只显示翻译 takes the sentence texts out of the list; 字幕和翻译 brings them back.
        compose.onNodeWithContentDescription("只显示字幕").performClick()
        compose.waitFor { !compose.shows(sentences[0]) }
        compose.onNodeWithContentDescription("只显示翻译").performClick()
        compose.waitForText(sentences[0])
    }

    @Test
    fun aSentenceMarkedNotProficientIsInThePracticeList() {
        seedSpokenMaterial("Practice talk")
        launchMain()
        openFromHome("Practice talk")
        compose.onNodeWithText(sentences[1]).performClick()
        // Tapping a sentence makes it current once playback reaches it; 收藏 then puts it on the
        // practice list, as 待练句 (1) shows.
        playUntil { isCurrent(sentences[1]) }
        compose.onNodeWithContentDescription("收藏").performClick()

        compose.waitForText("待练句 (1)")
        compose.onNodeWithText("待练句 (1)").performClick()
        compose.waitForText("待练习的句子")
        compose.waitForText(sentences[1])
        assertEquals(false, compose.shows(sentences[0]))
        compose.onNodeWithText("跟读练习").performClick()
        compose.waitFor { !compose.shows("待练习的句子") }
    }

    @Test
    fun aMemberMovesASentenceStartAndTheBoundaryIsSaved() = runBlocking<Unit> {
        val m = seedSpokenMaterial("Edit talk")
        val order = NetworkModule.apiService.createOrder(CreateOrderBody("membership", "vip_month")).body()!!.data!!
        backend.markOrderPaid(order.orderNo)
        // The start of the second sentence as the server had it before the edit.
        val before = repo.getSegments(m.id).getOrThrow()[1].startSec
        launchMain()
        openFromHome("Edit talk")

        compose.onNodeWithText(sentences[1]).performClick()
        playUntil { isCurrent(sentences[1]) }
        compose.onNodeWithText("断句微调").performClick()
        compose.waitForText("保存")
        // The first node whose description contains 右 moves the A boundary 0.1 s later; for
        // example, a start of 1.2 s then reads A 1.3s.
        compose.onAllNodes(hasContentDescription("右", substring = true))[0].performClick()
        compose.waitFor { compose.shows("A ${"%.1f".format(before + 0.1)}s", substring = true) }
        compose.onNodeWithText("保存").performClick()
        compose.waitFor(20_000) {
            // The API call suspends, so each poll blocks on it; the saved start must equal the old
            // one plus 0.1 s to within 1e-6.
            val saved = runBlocking { NetworkModule.apiService.getSegments(m.publicId).body()?.data?.items }
            saved != null && Math.abs(saved[1].startSec - (before + 0.1)) < 1e-6
        }
    }

    @Test
    fun inLandscapeTheCoachPassesATapToTheControlItHighlightsAndClosingTheVolumePanelKeepsTheVolume() {
        seedSpokenMaterial("Landscape talk")
        val activity = launchMain()
        openFromHome("Landscape talk")
        compose.onNodeWithContentDescription("横屏播放").performClick()
        compose.waitForText("1/5")
        // performClick touches the node's centre, hit-tested like a finger; the first step highlights the back button.
        compose.onNodeWithContentDescription("返回竖屏").performClick()
        // The tap reached the back button, so the page is back in portrait with 横屏播放 shown again.
        compose.waitFor { compose.onAllNodes(hasContentDescription("横屏播放")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithContentDescription("横屏播放").performClick()
        // On the second entry the coach is skipped before the volume panel is opened and closed.
        compose.onNodeWithText("跳过").performClick()
        compose.onNodeWithContentDescription("音量").performClick()
        compose.onNodeWithText("关闭").performClick()
        compose.waitFor { !compose.shows("关闭") }
        assertEquals(1f, player(activity).volume)
    }

    @Test
    fun aMaterialWithoutCloudMediaOrSentencesSaysSo() = runBlocking<Unit> {
        // A material created through the API alone, with no media set and no sentences seeded, is
        // then studied so that Home lists it.
        val local = NetworkModule.apiService.createLocalMaterial(CreateLocalMaterialBody("Phone only", 30, 0, "audio")).body()!!.data!!
        repo.getMaterials().getOrThrow()
        repo.recordStudy(local.id).getOrThrow()
        launchMain()
        compose.waitForText("每日打卡")
        scrollTo("Phone only").performClick()
        compose.waitForText("本地缓存数据已清除，请重新导入")
        compose.waitForText("暂无断句数据")
    }
}
