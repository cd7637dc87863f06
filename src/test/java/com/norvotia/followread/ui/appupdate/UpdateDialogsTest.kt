/*
 * Three test classes drive MainActivity's startup and manual update checks, each setting the
 * version the backend announces before launch. A minimum supported code above the installed build
 * must show the forced dialog with no skip button. A lower minimum shows the optional dialog,
 * whose skip button records the announced code. From settings, a manual check first toasts that
 * the app is current, then finds a newer version once one is announced.
 */
package com.norvotia.followread.ui.appupdate

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.norvotia.followread.MainActivity
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.ui.main.MainTab
import org.robolectric.shadows.ShadowToast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import com.norvotia.followread.data.AppUpdateStore
import kotlinx.coroutines.runBlocking
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.shows
import com.norvotia.followread.TestHost.waitFor
import com.norvotia.followread.TestHost.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The cold-start update check (once per process) from MainActivity, against the version the backend stand-in announces. */
@RunWith(RobolectricTestRunner::class)
class ForcedUpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aVersionBelowTheMinimumIsBlockedByTheForcedDialog() {
        // Only minSupportedVersionCode differs from the next class: 115 must block the installed
        // build, and 100 must not.
        TestHost.backend().setAppVersion(120, "1.2.0", minSupportedVersionCode = 115)
        TestHost.resetSession()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForText("需升级到最新版本")
        // shows returns false when no node carries the skip button's text.
        assertEquals(false, compose.shows("稍后再说"))
    }
}

@RunWith(RobolectricTestRunner::class)
class OptionalUpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun anOptionalUpdateCanBeSkipped() {
        TestHost.backend().setAppVersion(120, "1.2.0", minSupportedVersionCode = 100)
        TestHost.resetSession()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForText("发现新版本")
        compose.onNodeWithText("稍后再说").performClick()
        compose.waitFor { !compose.shows("发现新版本") }
        // Skipping stores the announced code, 120, in AppUpdateStore.
        assertEquals(120, runBlocking { AppUpdateStore(TestHost.app).getSkippedLatestVersionCode() })
    }
}

@RunWith(RobolectricTestRunner::class)
class ManualUpdateCheckTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aManualCheckFromSettingsSaysLatestThenFindsANewVersion() {
        // Unlike the other two tests, this one saves a logged-in session so the Me tab and
        // settings can be reached.
        val backend = TestHost.backend()
        val (access, refresh) = backend.loginAs("13400000001")
        runBlocking { TokenStore(TestHost.app).saveTokens(access, refresh) }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForText(MainTab.ME.label)
        compose.onNodeWithText(MainTab.ME.label).performClick()
        compose.onNodeWithContentDescription("设置").performClick()

        compose.onNodeWithText("检查更新").performScrollTo().performClick()
        // With the backend just reset, the check reports the current version in a toast. waitFor
        // keeps polling the latest toast text.
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "当前已是最新版本 1.1.0" }

        // A newer code, 121, with a minimum of 100 turns the next tap into an optional update.
        backend.setAppVersion(121, "1.2.1", minSupportedVersionCode = 100)
        compose.onNodeWithText("检查更新").performClick()
        compose.waitForText("发现新版本")
    }
}
