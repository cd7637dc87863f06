package com.norvotia.followread.ui.player

import android.app.Activity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavController
import com.norvotia.followread.MainActivity
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.TestHost.shows
import com.norvotia.followread.TestHost.waitFor
import com.norvotia.followread.TestHost.waitForText
import com.norvotia.followread.api.CreateOrderBody
import com.norvotia.followread.backend.BackendStandIn
import com.norvotia.followread.backend.SeededMaterial
import com.norvotia.followread.data.SegmentAdjustmentGuideStore
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.data.local.AppDatabase
import com.norvotia.followread.di.NetworkModule
import com.norvotia.followread.navigation.Route
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** 切分微调 from MainActivity, logged in on the backend stand-in: the editor for members, the lock for others. */
@RunWith(RobolectricTestRunner::class)
class SegmentAdjustmentTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = TestHost.backend()

    @Test
    fun aMemberAdjustsSplitsMergesUndoesAndSavesTheSentences() = runBlocking<Unit> {
        val material = segmentAdjustmentMember(backend)
        openSegmentAdjustment(compose, material)
        compose.waitForText("Second sentence there.")

        compose.onNodeWithText("Second sentence there.").performClick()
        compose.onNode(hasText("A") and hasContentDescription("右") and hasClickAction()).performClick()
        compose.onNodeWithContentDescription("后句合并").performClick()
        compose.waitForText("Second sentence there. Third one.")

        // Scroll the waveform so its centre line lies inside the merged sentence, then split there.
        val label = compose.onNode(hasText("A") and !hasAnyAncestor(hasClickAction()), useUnmergedTree = true)
            .fetchSemanticsNode().boundsInRoot
        compose.onRoot().performTouchInput {
            swipe(Offset(width * 0.8f, label.top - 12f), Offset(width * 0.5f, label.top - 12f), 400)
        }
        compose.waitForIdle()
        compose.onNodeWithContentDescription("分割").performClick()
        val dao = AppDatabase.getInstance(app).segmentDao()
        compose.waitFor { runBlocking { dao.getByMaterialPublicId(material.publicId).size } == 3 }
        assertFalse(compose.shows("Second sentence there. Third one."))

        compose.onNodeWithContentDescription("\u64a4\u56de\u4e0a\u4e00\u6b65").performClick()
        compose.waitForText("Second sentence there. Third one.")

        compose.onNodeWithText("保存").performClick()
        val saved = backendSegmentsAfterEdits(compose, material) { it.size == 2 }
        assertEquals(listOf("First sentence here.", "Second sentence there. Third one."), saved.map { it.text })
        assertEquals(10.1, saved[1].startSec, 0.001)
        assertEquals(29.7, saved[1].endSec, 0.001)
        val local = dao.getByMaterialPublicId(material.publicId)
        assertEquals(saved.map { it.text to it.startSec }, local.sortedBy { it.seq }.map { it.text to it.startSec })
    }

    @Test
    fun aNonMemberGetsTheLockMessageAndNoEditor() = runBlocking<Unit> {
        val (access, refresh) = backend.loginAs("13500000021")
        TokenStore(app).saveTokens(access, refresh)
        val material = backend.seedMaterial("Locked lesson", 30, segmentTexts = listOf("Only members edit this."))
        openSegmentAdjustment(compose, material)
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "该功能需要开通会员后使用" }
        assertFalse(compose.shows("断句调整"))
        assertFalse(compose.shows("Only members edit this."))
    }
}

/** A logged-in member (an order the stand-in marks paid) and a three-sentence, 30-second material. */
internal fun segmentAdjustmentMember(backend: BackendStandIn, texts: List<String> = listOf(
    "First sentence here.", "Second sentence there.", "Third one.",
)): SeededMaterial = runBlocking {
    val (access, refresh) = backend.loginAs("13500000020")
    TokenStore(app).saveTokens(access, refresh)
    val order = NetworkModule.apiService.createOrder(CreateOrderBody("membership", "vip_month")).body()!!.data!!
    check(backend.markOrderPaid(order.orderNo))
    SegmentAdjustmentGuideStore.markCoachMarksSeen(app)
    backend.seedMaterial("Segment lesson", 30, segmentTexts = texts)
}

/** MainActivity with the user loaded, then the segment-adjustment route for [material]. */
internal fun openSegmentAdjustment(compose: ComposeTestRule, material: SeededMaterial): Activity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    compose.waitForText("每日打卡")
    navController(activity).navigate(Route.SegmentAdjustment.create(material.publicId))
    return activity
}

/** The app's NavController, found through the observer it registers on the activity's lifecycle. */
private fun navController(activity: MainActivity): NavController {
    val map = LifecycleRegistry::class.java.getDeclaredField("observerMap").apply { isAccessible = true }
        .get(activity.lifecycle) as Iterable<*>
    for (entry in map) {
        val observer = (entry as Map.Entry<*, *>).key!!
        val field = observer.javaClass.declaredFields.firstOrNull { NavController::class.java.isAssignableFrom(it.type) } ?: continue
        return field.apply { isAccessible = true }.get(observer) as NavController
    }
    error("no NavController observes MainActivity")
}

/** The material's segments as the backend holds them, once [done] holds. */
internal fun backendSegmentsAfterEdits(
    compose: ComposeTestRule, material: SeededMaterial, done: (List<com.norvotia.followread.api.models.Segment>) -> Boolean,
): List<com.norvotia.followread.api.models.Segment> {
    var segs = emptyList<com.norvotia.followread.api.models.Segment>()
    compose.waitFor {
        segs = runBlocking { NetworkModule.apiService.getSegments(material.publicId).body()!!.data!!.items }.sortedBy { it.seq }
        done(segs)
    }
    return segs
}
