package com.norvotia.followread.ui.resources

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.norvotia.followread.MainActivity
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.shows
import com.norvotia.followread.TestHost.waitFor
import com.norvotia.followread.TestHost.waitForText
import com.norvotia.followread.ui.main.MainTab
import com.norvotia.followread.ui.player.logInAs
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The Featured tab from MainActivity: a card opens its detail, which shows from the Room cache when offline. */
@RunWith(RobolectricTestRunner::class)
class FeaturedTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = TestHost.backend()

    private fun openPeppa() {
        // The title may match several nodes; the first clickable one is opened.
        compose.onAllNodes(hasText("小猪佩奇 第一季") and hasClickAction()).onFirst().performClick()
        compose.waitFor { compose.shows("推荐理由") && compose.shows("生活化对白，每集5分钟") }
    }

    @Test
    fun aFeaturedCardOpensItsDetailWhichShowsFromTheCacheOffline() {
        logInAs(backend, "13500000003")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitFor { compose.shows(MainTab.RESOURCES.label) }
        compose.onAllNodes(hasText(MainTab.RESOURCES.label) and hasClickAction()).onFirst().performClick()
        compose.waitForText("启蒙动画")
        openPeppa()

        // Back through the dispatcher on the idle UI thread returns to the list.
        compose.runOnIdle { main.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("启蒙动画")
        backend.reachable = false
        openPeppa()
        // The failed refresh leaves the cached detail in place.
        val settled = System.currentTimeMillis() + 2_000
        // waitFor is used as a 2-second pause, so the failed refresh has time to land before the
        // asserts.
        compose.waitFor { System.currentTimeMillis() > settled }
        assertTrue(compose.shows("生活化对白，每集5分钟"))
        // No retry prompt, so the failure did not replace the cached detail.
        assertFalse(compose.shows("重试"))
    }
}
