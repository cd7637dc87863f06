package com.norvotia.followread.ui.cast

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.os.bundleOf
import com.norvotia.followread.MainActivity
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.TestHost.shows
import com.norvotia.followread.TestHost.waitFor
import com.norvotia.followread.TestHost.waitForText
import com.norvotia.followread.backend.SeededMaterial
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.data.local.AppDatabase
import com.norvotia.followread.navigation.Route
import com.norvotia.followread.receiver.TvReceiverStandIn
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/** Casting to the TV receiver stand-in from the tv_cast route: scan, PIN pairing, cast, remote control, stop. */
@RunWith(RobolectricTestRunner::class)
class TvCastTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = TestHost.backend()
    private val tv = TvReceiverStandIn.shared()
    private lateinit var material: SeededMaterial

    @Before
    fun setUp() = runBlocking<Unit> {
        tv.reset(pin = PIN)
        val (access, refresh) = backend.loginAs("13500000002")
        TokenStore(app).saveTokens(access, refresh)
        material = backend.seedMaterial("Cast lesson", 30, segmentTexts = listOf("Good morning.", "How are you?", "See you later."))
        // The phone's Wi-Fi address: the scan probes this /24, so it must stay on loopback.
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName(PHONE_IP))
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
        check(getLocalIpOrNull(app) == PHONE_IP)
    }

    /** Opens Route.TvCast on MainActivity's NavController (through its explicit deep-link extras). */
    private fun openCast(source: TvCastSource = TvCastSource.FOLLOW_READ): ActivityController<MainActivity> {
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("android-support-nav:controller:deepLinkIds", intArrayOf(0, "android-app://androidx.navigation/${Route.TvCast.path}".hashCode()))
            .putExtra("android-support-nav:controller:deepLinkExtras", bundleOf(
                "materialPublicId" to material.publicId, "initialSegmentIndex" to "0", "textDisplayMode" to "2", "source" to source.routeValue,
            ))
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { compose.waitForText("Cast lesson") }
    }

    private fun enterPin(pin: String) = compose.onNode(hasSetTextAction()).performTextReplacement(pin)

    private fun scanAndPick() {
        compose.onNodeWithText("搜索设备").performClick()
        compose.waitForText(DEVICE)
        compose.onNodeWithText(DEVICE).performClick()
    }

    private fun connect() {
        enterPin(PIN)
        scanAndPick()
        waitConnected()
    }

    private fun waitConnected() = compose.waitFor(30_000) { compose.shows("已连接 TV：127.0.0.1:18080") }

    @Test
    fun scanFindsTheTvAndCastsOnceTheRightPinIsGiven() {
        openCast()
        enterPin("0000")
        scanAndPick()
        compose.waitFor { compose.shows("连接 TV 失败：HTTP 403") }
        assertEquals(0, tv.sessionCount())

        enterPin(PIN)
        compose.onNodeWithText(DEVICE).performClick()
        waitConnected()
        assertEquals(3, tv.segments.size())
        val first = tv.segments[0].asJsonObject
        assertEquals("Good morning.", first["text"].asString)
        assertTrue(first["translationZh"].asString.isNotBlank())
        assertEquals("1", tv.playback["speed"].asString)
        assertEquals(2, tv.textDisplayMode)
        // The remote media URL was pre-cached on the TV, then played.
        assertEquals("${backend.origin}/files/media/${material.publicId}", tv.mediaUrl)
        assertEquals(material.publicId, tv.cacheKey)
        assertTrue(tv.fetches().any { it.url == tv.mediaUrl && it.status == 200 })
        assertEquals("127.0.0.1", TvCastAuthStore.getLastTvHost(app))
        assertEquals(18080, TvCastAuthStore.getLastTvPort(app))
    }

    @Test
    fun remoteControlPauseNextSpeedAndStopFollowOnTheTv() {
        openCast()
        connect()
        assertTrue(tv.isPlaying)
        compose.onNodeWithContentDescription("暂停").performClick()
        compose.waitFor { !tv.isPlaying }

        compose.onNodeWithContentDescription("下一句").performClick()
        compose.waitFor { tv.positionMs == 10_000L }
        compose.waitForText("2/3  How are you?")

        compose.onNodeWithText("1×").performClick()
        compose.onNodeWithText("1.5×").performClick()
        compose.waitFor { tv.speed == 1.5 }
        assertEquals("1.5", tv.playback["speed"].asString)

        // The paused state shows once the status poll agrees.
        compose.waitFor { compose.onAllNodes(hasContentDescription("播放")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("播放").performClick()
        compose.waitFor { tv.isPlaying }
        assertTrue(tv.requests().contains("GET /cast/status"))

        compose.onNodeWithText("结束投屏").performClick()
        compose.waitFor { compose.shows("已断开 TV 投屏") }
        assertEquals(null, tv.mediaUrl)
        assertTrue(!tv.isPlaying && !tv.mainAudioMuted)
    }

    /** Follow-along plays the phone's own copy of the material. */
    private fun keepLocalCopy() = runBlocking {
        val file = File(app.cacheDir, "lesson.m4a").apply { writeBytes(ByteArray(40_000) { (it % 251).toByte() }) }
        MediaCacheRepository(app, AppDatabase.getInstance(app).localMaterialDao()).saveLocalOriginal(material.publicId, file).getOrThrow()
    }

    @Test
    fun theRememberedTvReconnectsWithoutScanOrPin() {
        keepLocalCopy()
        val first = openCast(TvCastSource.FOLLOW_ALONG)
        connect()
        compose.onNodeWithText("结束投屏").performClick()
        compose.waitFor { compose.shows("已断开 TV 投屏") }
        first.pause().stop().destroy()

        openCast(TvCastSource.FOLLOW_ALONG)
        compose.onNodeWithText("快速连接上次的电视").performClick()
        waitConnected()
        assertEquals(1, tv.requests().count { it == "POST /cast/pair/bind" })
        assertTrue(tv.isPlaying)
    }

    @Test
    fun aLocalFileIsServedToTheTvByThePhone() {
        keepLocalCopy()
        openCast()
        connect()
        compose.waitFor { tv.fetches().isNotEmpty() }
        val fetch = tv.fetches().single()
        assertTrue(fetch.url, fetch.url.startsWith("http://$PHONE_IP:19090/stream/"))
        assertEquals(200, fetch.status)
        assertEquals(40_000L, fetch.bytes)
        compose.onNodeWithText("结束投屏").performClick()
        compose.waitFor { compose.shows("已断开 TV 投屏") }
    }

    @Test
    fun anExpiredSessionIsRefreshedAndADroppedOneAsksForThePinAgain() {
        openCast()
        connect()
        tv.expireSessions()
        compose.onNodeWithContentDescription("暂停").performClick()
        compose.waitFor { !tv.isPlaying }
        // The status poll may meet the expired token at the same moment and refresh too.
        assertTrue(tv.refreshCount >= 1)

        tv.forgetSessions()
        compose.onNodeWithContentDescription("播放").performClick()
        compose.waitFor { compose.shows("TV 播放控制失败：投屏会话已失效，请重新输入电视 PIN 配对") }
        assertTrue(!tv.isPlaying)
        assertEquals("", TvCastAuthStore.getSecret(app))
    }

    private companion object {
        const val PIN = "4821"
        const val PHONE_IP = "127.0.0.7"
        const val DEVICE = "句刻TV端 (127.0.0.1:18080)"
    }
}
