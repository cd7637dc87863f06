package com.norvotia.followread.ui.appupdate

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.norvotia.followread.MainActivity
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
        TestHost.backend().setAppVersion(120, "1.2.0", minSupportedVersionCode = 115)
        TestHost.resetSession()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForText("需升级到最新版本")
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
        assertEquals(120, runBlocking { AppUpdateStore(TestHost.app).getSkippedLatestVersionCode() })
    }
}
