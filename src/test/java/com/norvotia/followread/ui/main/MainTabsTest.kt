/*
 * Robolectric tests of MainActivity's bottom tabs and of its Home tab, run against the test
 * backend. Before each test a user is logged in and the local recent-study cache is cleared, so
 * Home starts with no recent items unless a test records a study first. Home's list loads
 * asynchronously, so scrollTo keeps retrying the scroll until the wanted text is present. The
 * tests cover switching tabs, listing and downloading a recently studied material for offline
 * play, and a one-time check-in that then shows up in the history.
 */
package com.norvotia.followread.ui.main

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import com.norvotia.followread.MainActivity
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.shows
import com.norvotia.followread.TestHost.waitFor
import com.norvotia.followread.TestHost.waitForText
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.RecentStudyCache
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.data.local.AppDatabase
import com.norvotia.followread.di.NetworkModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The main tabs and the Home tab from MainActivity, logged in on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = TestHost.backend()

    @Before
    fun loggedIn() = runBlocking<Unit> {
        val (access, refresh) = backend.loginAs("13500000001")
        TokenStore(app).saveTokens(access, refresh)
        // Stops recent items from an earlier test from leaking into Home.
        RecentStudyCache(app).clearAll()
    }

    private fun launchMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()


    /** Scrolls Home's list to [text], waiting for it to load. */
    private fun scrollTo(text: String): SemanticsNodeInteraction {
        // Ten-second deadline. Each failure sleeps 50 ms and lets Compose go idle before retrying,
        // and the last AssertionError is rethrown once the deadline has passed.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            try {
                // Throws AssertionError while the scrollable list or the target item is not there
                // yet; that is the case the catch retries.
                compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
                return compose.onNodeWithText(text)
            } catch (e: AssertionError) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(50)
                compose.waitForIdle()
            }
        }
    }


    @Test
    fun theTabsSwitchAndHomeSaysWhenThereIsNoRecentStudy() {
        launchMain()
        compose.waitForText("每日打卡")
        scrollTo("暂无学习记录")
        compose.onNodeWithText(MainTab.ME.label).performClick()
        compose.waitFor { compose.onAllNodes(hasContentDescription("设置")).fetchSemanticsNodes().isNotEmpty() }
        // Home's check-in card must be gone once the Me tab is selected.
        assertEquals(false, compose.shows("每日打卡"))
        // Several nodes carry the history label; onLast clicks the last of them.
        compose.onAllNodes(hasText(MainTab.HISTORY.label)).onLast().performClick()
        compose.waitForText("暂无素材")
        compose.onNodeWithText(MainTab.HOME.label).performClick()
        compose.waitForText("每日打卡")
    }

    @Test
    fun homeListsTheRecentMaterialsTheServerHoldsAndKeepsOneForOfflinePlay() = runBlocking<Unit> {
        val seeded = backend.seedMaterial("Morning news", 90, segmentTexts = listOf("Good morning."))
        val db = AppDatabase.getInstance(app)
        // A repository built outside the UI fetches the materials and records a study on the
        // server, so Home has a recent material to list.
        val repo = StudyRepository(NetworkModule.apiService, db.segmentDao(), db.coreAnalysisDao(), null)
        repo.getMaterials().getOrThrow()
        repo.recordStudy(seeded.id).getOrThrow()
        // Cleared after recording, so the item Home shows cannot come from a local cache entry.
        RecentStudyCache(app).clearAll()

        launchMain()
        compose.waitForText("每日打卡")
        scrollTo("Morning news")

        compose.onNodeWithContentDescription("下载").performClick()
        compose.waitFor { compose.onAllNodes(hasContentDescription("已下载")).fetchSemanticsNodes().isNotEmpty() }
        // The download is confirmed through MediaCacheRepository by the material's public id, not
        // only by the icon changing.
        assertEquals(true, MediaCacheRepository(app, db.localMaterialDao()).hasLocalFile(seeded.publicId))
    }

    @Test
    fun checkinSucceedsOnceAndTheHistoryShowsTheDay() {
        launchMain()
        compose.waitForText("每日打卡")
        compose.onNode(hasText("打卡") and androidx.compose.ui.test.hasClickAction()).performClick()
        compose.waitForText("已打卡")
        // After checking in, the button still has a click action but is disabled, so the user
        // cannot check in twice from this screen.
        compose.onNode(hasText("已打卡") and androidx.compose.ui.test.hasClickAction()).assertIsNotEnabled()
        assertEquals(true, ShadowToast.getTextOfLatestToast()?.startsWith("打卡成功"))

        scrollTo("打卡记录").performClick()
        compose.waitForText("累计打卡(天)")
        // The day total is expected to read 1 after the single check-in.
        compose.waitForText("1")
    }
}
