package com.norvotia.followread.ui.player

import android.app.Activity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import com.norvotia.followread.MainActivity
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.TestHost.shows
import com.norvotia.followread.TestHost.waitFor
import com.norvotia.followread.TestHost.waitForText
import com.norvotia.followread.api.CreateOrderBody
import com.norvotia.followread.backend.BackendStandIn
import com.norvotia.followread.backend.SeededMaterial
import com.norvotia.followread.data.FollowReadGuideStore
import com.norvotia.followread.data.RecentStudyCache
import com.norvotia.followread.data.SegmentAdjustmentGuideStore
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.data.local.AppDatabase
import com.norvotia.followread.di.NetworkModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** 切分微调 from MainActivity, logged in on the backend stand-in: the editor for members, the lock for others. */
@RunWith(RobolectricTestRunner::class)
class SegmentAdjustmentTest {
    /**
     * Empty rule, because openSegmentAdjustment builds MainActivity itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = TestHost.backend()

    @get:Rule
    val dump = dumpOnFailure(compose)

    @Test
    fun aMemberAdjustsSplitsMergesUndoesAndSavesTheSentences() = runBlocking<Unit> {
        // From the asserts below: the first sentence ends at 9.7 s, the second runs 10.0–19.7 s
        // and the third starts at 20.0 s.
        val material = seedSegmentLesson(backend, "Segment lesson", listOf("First sentence here.", "Second sentence there.", "Third one."))
        openSegmentAdjustment(compose, "Segment lesson")
        // The follow-read page's text must be gone, so the editor has replaced it.
        compose.waitFor { !compose.shows("精听理解") && compose.shows("Second sentence there.") }
        val dao = AppDatabase.getInstance(app).segmentDao()
        // Reads Room directly and sorts by seq, so index 1 is always the second sentence in order.
        val local = { runBlocking { dao.getByMaterialPublicId(material.publicId) }.sortedBy { it.seq } }
        // Polls until the second row's start is within 1e-6 of sec; the tolerance absorbs floating
        // sums such as 10.0 + 0.1.
        val secondStartIs = { sec: Double -> compose.waitFor { local().getOrNull(1)?.startSec?.let { kotlin.math.abs(it - sec) < 1e-6 } == true } }

        // A tap selects once the double-tap window has passed; A moves right by 0.1 s.
        compose.onNodeWithText("Second sentence there.").performClick()
        compose.mainClock.advanceTimeBy(500)
        // Both the nudge button and the waveform handle show "A"; the click action picks the
        // button.
        compose.onNode(hasText("A") and hasContentDescription("右") and hasClickAction()).performClick()
        // 10.0 + 0.1 = 10.1.
        secondStartIs(10.1)
        // The A handle on the waveform, dragged left past the previous sentence, stops at its end; undo.
        val handle = compose.onNode(hasText("A") and !hasClickAction())
        // Ten moves of −10 px take it 100 px left, further than the first sentence's end allows,
        // so it stops at 9.7.
        handle.performTouchInput { down(center); repeat(10) { moveBy(Offset(-10f, 0f), 20) }; up() }
        secondStartIs(9.7)
        compose.onNodeWithContentDescription("\u64a4\u56de\u4e0a\u4e00\u6b65").performClick()
        // The undo reverts only the drag, back to the nudged 10.1 rather than the seeded 10.0.
        secondStartIs(10.1)

        // Scrolled on 150 px (75 px a second, less the touch slop), the centre line splits the sentence there.
        handle.performTouchInput {
            // Ten moves of −15 px are 150 px, 2 s at 75 px/s; from 10.1 the cut lands just below
            // 12.1 after slop, hence the window asserted below.
            down(Offset(centerX + 80f, centerY)); repeat(10) { moveBy(Offset(-15f, 0f), 20) }; advanceEventTime(100); up()
        }
        compose.mainClock.advanceTimeBy(200) // the screen reads the player's (sought) position every 100 ms
        compose.onNodeWithContentDescription("分割").performClick()
        compose.waitFor { local().size == 4 }
        // The first half's end is where the cut fell.
        val cut = local()[1].endSec
        assertTrue("split at $cut", cut > 11.3 && cut < 12.1)
        // The halves meet at the cut: the first keeps the start 10.1, the second keeps the end
        // 19.7.
        assertEquals(listOf(10.1 to cut, cut to 19.7), local().subList(1, 3).map { it.startSec to it.endSec })
        // The later half is current: merged with the next sentence, then undone.
        compose.onNodeWithContentDescription("后句合并").performClick()
        // The merged row joins the later half and the third sentence with a space.
        compose.waitFor { local().size == 3 && local()[2].text.endsWith("there. Third one.") }
        compose.onNodeWithContentDescription("\u64a4\u56de\u4e0a\u4e00\u6b65").performClick()
        compose.waitFor { local().size == 4 }

        compose.onNodeWithText("保存").performClick()
        // Polls the server until it also holds four segments.
        val saved = backendSegmentsAfterEdits(compose, material) { it.size == 4 }
        // Spaces are stripped because the cut may fall next to a space; only the characters must
        // be preserved in order.
        assertEquals("Secondsentencethere.", (saved[1].text + saved[2].text).replace(" ", ""))
        // Server starts: 0.0, the nudged 10.1, the cut, and the untouched 20.0.
        assertEquals(listOf(0.0, 10.1, cut, 20.0), saved.map { it.startSec })
        // After saving, the local rows and the server agree on text and timing for every segment.
        assertEquals(saved.map { Triple(it.text, it.startSec, it.endSec) }, local().map { Triple(it.text, it.startSec, it.endSec) })
    }

    @Test
    fun aNonMemberGetsTheLockMessageAndNoEditor() = runBlocking<Unit> {
        // A separate phone with member = false, so this account never gets a paid order.
        seedSegmentLesson(backend, "Locked lesson", listOf("Only members edit this."), phone = "13500000021", member = false)
        openSegmentAdjustment(compose, "Locked lesson")
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "该功能需要开通会员后使用" }
        // Back on the follow-read page; the editor never opened.
        compose.waitForText("精听理解")
        assertFalse(compose.onAllNodes(hasContentDescription("后句合并")).fetchSemanticsNodes().isNotEmpty())
        assertFalse(compose.shows("本句配图（拍照/相册）"))
    }
}

/** Logs in [phone], optionally a member (an order the stand-in marks paid); seeds a 30-second material studied once so Home lists it. */
internal fun seedSegmentLesson(
    backend: BackendStandIn, title: String, texts: List<String>, phone: String = "13500000020", member: Boolean = true,
): SeededMaterial = runBlocking {
    // Tokens are saved before createOrder below, which goes through the app's own API service and
    // needs them.
    val (access, refresh) = backend.loginAs(phone)
    TokenStore(app).saveTokens(access, refresh)
    RecentStudyCache(app).clearAll()
    if (member) {
        val order = NetworkModule.apiService.createOrder(CreateOrderBody("membership", "vip_month")).body()!!.data!!
        check(backend.markOrderPaid(order.orderNo))
    }
    FollowReadGuideStore.markPortraitCoachMarksSeen(app)
    SegmentAdjustmentGuideStore.markCoachMarksSeen(app)
    // A 30-second material split into one segment per text.
    val material = backend.seedMaterial(title, 30, segmentTexts = texts)
    val db = AppDatabase.getInstance(app)
    val repo = StudyRepository(NetworkModule.apiService, db.segmentDao(), db.coreAnalysisDao(), null)
    // Materials are fetched before recordStudy, and getOrThrow turns either failure into a thrown
    // error.
    repo.getMaterials().getOrThrow()
    repo.recordStudy(material.id).getOrThrow()
    material
}

/** From MainActivity: Home's row opens the follow-read page, whose "断句调整" opens the segment-adjustment route. */
internal fun openSegmentAdjustment(compose: ComposeTestRule, title: String): Activity {
    // setup() drives MainActivity through create, start and resume.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    compose.waitForText("每日打卡")
    // A 10-second wall-clock deadline for the list to contain the title.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        try {
            // Scrolls the last scrollable container until a node with the title exists; this
            // throws AssertionError while the list is still loading.
            compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(title))
            break
        } catch (e: AssertionError) {
            // After the deadline the last AssertionError is rethrown, so the failure shows the
            // real lookup error.
            if (System.currentTimeMillis() > end) throw e
            Thread.sleep(50)
            compose.waitForIdle()
        }
    }
    compose.onNodeWithText(title).performClick()
    compose.waitForText("精听理解")
    compose.onNodeWithText("断句调整").performClick()
    // Returned so callers can use the activity's shadow, as the illustration test does for the
    // picker result.
    return activity
}

/** The material's segments as the backend holds them, once [done] holds. */
internal fun backendSegmentsAfterEdits(
    compose: ComposeTestRule, material: SeededMaterial, done: (List<com.norvotia.followread.api.models.Segment>) -> Boolean,
): List<com.norvotia.followread.api.models.Segment> {
    var segs = emptyList<com.norvotia.followread.api.models.Segment>()
    compose.waitFor {
        // Reassigned on each poll, so the list returned is the one that satisfied done; sorted by
        // seq.
        segs = runBlocking { NetworkModule.apiService.getSegments(material.publicId).body()!!.data!!.items }.sortedBy { it.seq }
        done(segs)
    }
    return segs
}

/** Prints the screen's semantics tree when a test fails. */
internal fun dumpOnFailure(compose: ComposeTestRule) = object : org.junit.rules.TestWatcher() {
    override fun failed(e: Throwable?, description: org.junit.runner.Description?) {
        // Each root is printed, since dialogs and popups have their own roots; runCatching keeps
        // one failing print from stopping the rest.
        compose.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().indices.forEach {
            runCatching { println(compose.onAllNodes(androidx.compose.ui.test.isRoot())[it].printToString(maxDepth = 40)) }
        }
        println("DEBUG toast=" + ShadowToast.getTextOfLatestToast())
    }
}
