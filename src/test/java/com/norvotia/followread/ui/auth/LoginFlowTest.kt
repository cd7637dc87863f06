/*
 * Covers several entry paths: opening MainActivity with no session, one-click login after
 * SplashActivity receives an invite link, and restoring a saved session with a token refresh. It
 * also covers the WeChat button's agreement check and logging out from settings. Each test starts
 * logged out with the carrier phone property cleared. Tests that need a session create it on the
 * backend and save its tokens before launch. One-click login runs OneClickLoginActivity by hand
 * and passes its result back to MainActivity, as the system would for an activity started for a
 * result.
 */
package com.norvotia.followread.ui.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.norvotia.followread.FollowReadApp
import com.norvotia.followread.MainActivity
import com.norvotia.followread.SplashActivity
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.shows
import com.norvotia.followread.TestHost.waitFor
import com.norvotia.followread.TestHost.waitForText
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.ui.main.MainTab
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import io.sentry.Sentry
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Entry, login and the session, from MainActivity as SplashActivity opens it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = TestHost.backend()
    private val tokens = TokenStore(app)

    @Before
    fun loggedOut() {
        TestHost.resetSession()
        // Only the one-click test sets this property. System properties outlive a test inside one
        // JVM, so it is cleared before each test.
        System.clearProperty("followread.carrier.phone")
    }

    private fun launchMain(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()


    /** One-click login as the user does it: agree, tap, and the host runs OneClickLoginActivity. */
    private fun oneClickLogin(main: Activity) {
        // isToggleable must match exactly one node, the agreement box. It is ticked before the
        // login button is tapped.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("一键登录").performClick()
        // Robolectric only records the started intent, so OneClickLoginActivity is built from it
        // here.
        val started = shadowOf(main).nextStartedActivityForResult
        val oneClick = Robolectric.buildActivity(OneClickLoginActivity::class.java, started.intent).setup().get()
        // TestHost.waitUntil idles the main looper until the activity has called finish.
        TestHost.waitUntil { oneClick.isFinishing }
        // Hands the result code and intent to MainActivity as an activity result.
        shadowOf(main).receiveResult(started.intent, shadowOf(oneClick).resultCode, shadowOf(oneClick).resultIntent)
    }

    @Test
    fun noSessionShowsLogin() {
        launchMain()
        compose.waitForText("一键登录")
        compose.onNodeWithText("《用户协议》").assertIsDisplayed()
    }

    @Test
    fun oneClickLoginOpensTheMainTabsWithTheInviteCodeFromTheLink() {
        // The carrier property and the backend's one-click phone are set to the same number.
        System.setProperty("followread.carrier.phone", "13600000001")
        backend.oneClickPhone = "13600000001"
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/i?code=2233445566"))
        // The invite link goes to SplashActivity. Its code must later reach the backend as the
        // invite code used by this phone, which the last assert checks.
        TestHost.launchSplash(link.setClass(app, SplashActivity::class.java))

        val main = launchMain()
        compose.waitForText("一键登录")
        oneClickLogin(main)
        compose.waitForText(MainTab.HOME.label)
        compose.onNodeWithText(MainTab.ME.label).assertIsDisplayed()
        assertEquals("2233445566", backend.inviteCodeUsedBy("13600000001"))
    }

    @Test
    fun savedSessionOpensTheMainTabsAndAnExpiredAccessTokenIsRefreshed() {
        val (access, refresh) = backend.loginAs("13600000002")
        runBlocking { tokens.saveTokens(access, refresh) }
        // Expired after saving, so MainActivity's first authenticated call has to refresh. The
        // changed saved access token confirms that it did.
        backend.expireAccessTokens()

        launchMain()
        compose.waitForText(MainTab.HOME.label)
        // No one-click button means the login screen was never shown.
        assertEquals(0, compose.onAllNodes(hasText("一键登录")).fetchSemanticsNodes().size)
        assertNotEquals(access, runBlocking { tokens.getAccessToken().first() })
    }

    @Test
    fun wechatWithoutTheAppSaysItIsNotInstalled() {
        launchMain()
        compose.waitForText("一键登录")
        compose.onNodeWithContentDescription("微信登录").performClick()
        // Before the agreement box is ticked, the tap gives only a toast asking the user to agree
        // to the terms.
        assertEquals("请先阅读并同意《用户协议》和《隐私政策》", ShadowToast.getTextOfLatestToast())

        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithContentDescription("微信登录").performClick()
        // After agreeing, the same tap reports that WeChat is not installed on the host.
        compose.waitForText("未安装微信")
    }

    @Test
    fun logOutFromSettingsReturnsToLoginAndUnbindsTheCrashReportUser() {
        // Called directly before launch. The test then waits until Sentry's scope holds the
        // backend's user id, so logging out has a user to unbind.
        FollowReadApp.initAfterConsent(app)
        val (access, refresh) = backend.loginAs("13600000003")
        runBlocking { tokens.saveTokens(access, refresh) }
        launchMain()
        compose.waitForText(MainTab.HOME.label)
        compose.waitFor(10_000) { sentryUserId() == backend.userIdByPhone("13600000003").toString() }

        compose.onNodeWithText(MainTab.ME.label).performClick()
        compose.onNodeWithContentDescription("设置").performClick()
        // Scrolls the button into view before clicking it.
        compose.onNodeWithText("退出当前账号").performScrollTo().performClick()
        compose.waitForText("一键登录")
        assertNull(runBlocking { tokens.getAccessToken().first() })
        assertNull(sentryUserId())
    }

    /**
     * Reads the user id through configureScope's callback. The result is null when the scope has
     * no user.
     */
    private fun sentryUserId(): String? {
        var id: String? = null
        Sentry.configureScope { id = it.user?.id }
        return id
    }
}
