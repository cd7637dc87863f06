/*
 * Runs TV casting end to end under Robolectric. Each test opens a page in MainActivity, pairs with
 * the shared receiver `tv` by PIN, then checks the UI text against what the receiver recorded:
 * requests, segments, playback state and media fetches. setUp must run before any activity starts,
 * because it leaves the receiver expecting PIN, saves a logged-in user's tokens, seeds a
 * three-segment material and fixes the phone's Wi-Fi address. The helpers chain as connect =
 * enterPin, scanAndPick, waitConnected. The PIN has to be in the field before a device is picked,
 * since picking the device is what starts the connection attempt.
 */
package com.norvotia.followread.ui.cast

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.os.bundleOf
import com.norvotia.followread.MainActivity
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.TestHost.shows
import com.norvotia.followread.TestHost.waitFor
import com.norvotia.followread.TestHost.waitForText
import com.norvotia.followread.backend.SeededMaterial
import com.norvotia.followread.data.FollowAlongGuideStore
import com.norvotia.followread.data.FollowReadGuideStore
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.RecentStudyCache
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.data.local.AppDatabase
import com.norvotia.followread.di.NetworkModule
import com.norvotia.followread.host.MicrophoneStandIn
import com.norvotia.followread.navigation.Route
import com.norvotia.followread.receiver.TvReceiverStandIn
import com.norvotia.followread.ui.player.PlayerTestSupport
import com.norvotia.followread.ui.player.PlayerTestSupport.advance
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWifiInfo

/** Casting to the TV receiver stand-in from the follow-read page, follow-along and the tv_cast route: scan, PIN pairing, cast, remote control, stop. */
@RunWith(RobolectricTestRunner::class)
class TvCastTest {
    /**
     * An empty rule lets each test build its own activity with Robolectric and still query that
     * activity's Compose tree.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The backend whose login, seeding, request log and material status the tests read.
     */
    private val backend = TestHost.backend()
    /**
     * One receiver object serves every test, so setUp resets it before each test to keep sessions,
     * requests and playback state from leaking between tests.
     */
    private val tv = TvReceiverStandIn.shared()
    /**
     * Assigned in setUp; the helpers read its publicId and id.
     */
    private lateinit var material: SeededMaterial

    @Before
    fun setUp() = runBlocking<Unit> {
        // From here on the receiver accepts only PIN; the first test types "0000" on purpose to
        // get a refusal.
        tv.reset(pin = PIN)
        // Saving these tokens is what lets MainActivity open already logged in.
        val (access, refresh) = backend.loginAs("13500000002")
        TokenStore(app).saveTokens(access, refresh)
        // The three segment texts are what the tests later find on the TV and in the "2/3  How are
        // you?" line.
        material = backend.seedMaterial("Cast lesson", 30, segmentTexts = listOf("Good morning.", "How are you?", "See you later."))
        // The phone's Wi-Fi address: the scan probes this /24, so it must stay on loopback.
        val info = ShadowWifiInfo.newInstance()
        // Robolectric shadow calls: give a WifiInfo the address, then install it as the Wi-Fi
        // manager's connection info.
        shadowOf(info).setInetAddress(InetAddress.getByName(PHONE_IP))
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
        // Fails fast if the app's own address lookup doesn't return PHONE_IP, since the local-file
        // test expects that address in the stream URL.
        check(getLocalIpOrNull(app) == PHONE_IP)
    }

    /** Opens Route.TvCast on MainActivity's NavController (through its explicit deep-link extras). */
    private fun openCast(source: TvCastSource = TvCastSource.FOLLOW_READ): ActivityController<MainActivity> {
        // The id list holds 0 and the hashCode of the route's androidx.navigation URI string. The
        // extras bundle supplies the route arguments, each as a string.
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("android-support-nav:controller:deepLinkIds", intArrayOf(0, "android-app://androidx.navigation/${Route.TvCast.path}".hashCode()))
            .putExtra("android-support-nav:controller:deepLinkExtras", bundleOf(
                "materialPublicId" to material.publicId, "initialSegmentIndex" to "0", "textDisplayMode" to "2", "source" to source.routeValue,
            ))
        // setup() drives the activity through create, start and resume; waiting for the material
        // title means callers get a loaded screen.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { compose.waitForText("Cast lesson") }
    }

    /** The follow-read page as a user opens it from Home; its TV button (in landscape mode) opens the cast dialog. */
    private fun openFollowReadCastDialog() {
        // Records a study of the material on the backend so that Home offers it as the
        // last-studied card.
        runBlocking {
            val db = AppDatabase.getInstance(app)
            StudyRepository(NetworkModule.apiService, db.segmentDao(), db.coreAnalysisDao(), null).run {
                getMaterials().getOrThrow()
                recordStudy(material.id).getOrThrow()
            }
            // Clears the local recent-study cache so Home's card comes from the backend record
            // just written.
            RecentStudyCache(app).clearAll()
            // Marking both orientations' coach marks as seen keeps the guides from covering the
            // buttons clicked below.
            FollowReadGuideStore.markPortraitCoachMarksSeen(app)
            FollowReadGuideStore.markLandscapeCoachMarksSeen(app)
        }
        // No intent extras here, so the activity starts on Home.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForText("上次学习：Cast lesson")
        compose.onNodeWithText("上次学习：Cast lesson").performClick()
        compose.waitForText("Good morning.")
        // The TV button is clicked only after switching the page to landscape.
        compose.onNodeWithContentDescription("横屏播放").performClick()
        compose.onNodeWithContentDescription("投到电视").performClick()
        // The PIN label means the cast dialog is open.
        compose.waitForText("电视 PIN")
    }

    /** A control of the follow-read page's remote overlay (a dialog over the page's own controls). */
    private fun overlay(description: String) = compose.onNode(hasContentDescription(description) and hasAnyAncestor(isDialog()))

    /**
     * Replaces the field's whole text, so a second call overwrites the earlier PIN instead of
     * appending to it.
     */
    private fun enterPin(pin: String) = compose.onNode(hasSetTextAction()).performTextReplacement(pin)

    private fun scanAndPick() {
        // Starts the scan of the phone's /24; the receiver's label appears once it answers.
        compose.onNodeWithText("搜索设备").performClick()
        compose.waitForText(DEVICE)
        pickDevice()
    }

    /**
     * Scrolls first because on the small test screen the device row may lie outside the visible
     * area.
     */
    private fun pickDevice() = compose.onNodeWithText(DEVICE).performScrollTo().performClick()

    private fun connect() {
        // The PIN is typed before picking, because picking the device starts the connection
        // attempt.
        enterPin(PIN)
        scanAndPick()
        waitConnected()
    }

    /** Connected, and the page's settings sync that follows each connection (speed, playback config, subtitle config) has
     *  reached the TV: a sync still under way when a test drops the session would fail and replace the page's message. */
    private fun waitConnected() = compose.waitFor(30_000) {
        // Each session init needs its own round of config posts. With two connections, for
        // example, at least 2 playback-config and 4 subtitle-config requests must have arrived.
        val sent = tv.requests()
        val connections = sent.count { it == "POST /cast/session/init" }
        compose.shows("已连接 TV：127.0.0.1:18080") && sent.count { it == "POST /cast/playback/config" } >= connections &&
            sent.count { it == "POST /cast/subtitle/config" } >= 2 * connections
    }

    /**
     * The wrong PIN must fail without opening a session; the right one must cast the whole
     * material and leave the page's remote overlay in control.
     */
    @Test
    // A square screen: the page turns to landscape, and a Dialog holding a text field on a screen wider than
    // 320 dp never idles under Robolectric (robolectric/robolectric#8460).
    @Config(qualifiers = "w320dp-h320dp")
    fun fromTheFollowReadPageTheTvIsFoundPairedCastToAndControlled() {
        openFollowReadCastDialog()
        enterPin("0000")
        scanAndPick()
        // The receiver refuses the wrong PIN with HTTP 403, and the page shows that status.
        compose.waitFor { compose.shows("连接 TV 失败：HTTP 403") }
        assertEquals(0, tv.sessionCount())

        // The device is still listed, so the test retypes the PIN and picks the device again
        // without a new scan.
        enterPin(PIN)
        pickDevice()
        compose.waitFor(30_000) { compose.shows("精听理解投屏中") }
        // All three seeded segments were sent, the first with its text and a translation.
        assertEquals(3, tv.segments.size())
        val first = tv.segments[0].asJsonObject
        assertEquals("Good morning.", first["text"].asString)
        assertTrue(first["translationZh"].asString.isNotBlank())
        assertEquals("1", tv.playback["speed"].asString)
        assertEquals(0, tv.textDisplayMode)
        // The remote media URL was pre-cached on the TV, then played.
        assertEquals("${backend.origin}/files/media/${material.publicId}", tv.mediaUrl)
        assertEquals(material.publicId, tv.cacheKey)
        // A fetch of that exact URL with status 200 shows the receiver downloaded the media.
        assertTrue(tv.fetches().any { it.url == tv.mediaUrl && it.status == 200 })
        // The host and port are stored, and the follow-along test's quick reconnect relies on
        // them.
        assertEquals("127.0.0.1", TvCastAuthStore.getLastTvHost(app))
        assertEquals(18080, TvCastAuthStore.getLastTvPort(app))

        // The page's remote overlay drives the TV.
        assertTrue(tv.isPlaying)
        overlay("暂停").performClick()
        compose.waitFor { !tv.isPlaying }
        overlay("下一句").performClick()
        // Moving to the next sentence puts the receiver's position at 10 000 ms.
        compose.waitFor { tv.positionMs == 10_000L }
        overlay("结束投屏").performClick()
        compose.waitFor { !compose.shows("精听理解投屏中") }
        // Stopping the cast clears the receiver's media URL.
        assertEquals(null, tv.mediaUrl)
    }

    /**
     * Uses the tv_cast route's own controls, without the dialog filter, to pause, skip, change
     * speed, resume and stop.
     */
    @Test
    fun remoteControlPauseNextSpeedAndStopFollowOnTheTv() {
        openCast()
        connect()
        assertTrue(tv.isPlaying)
        compose.onNodeWithContentDescription("暂停").performClick()
        compose.waitFor { !tv.isPlaying }

        compose.onNodeWithContentDescription("下一句").performClick()
        compose.waitFor { tv.positionMs == 10_000L }
        // The page's sentence counter follows the receiver to the second of three sentences.
        compose.waitForText("2/3  How are you?")

        // Opens the speed menu at its current 1× and picks 1.5×; the test expects the receiver to
        // store "1.5".
        compose.onNodeWithText("1×").performClick()
        compose.onNodeWithText("1.5×").performClick()
        compose.waitFor { tv.speed == 1.5 }
        assertEquals("1.5", tv.playback["speed"].asString)

        // The paused state shows once the status poll agrees.
        compose.waitFor { compose.onAllNodes(hasContentDescription("播放")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("播放").performClick()
        compose.waitFor { tv.isPlaying }
        // Confirms the page polled the receiver's status, which is what turned the button back to
        // play.
        assertTrue(tv.requests().contains("GET /cast/status"))

        compose.onNodeWithText("结束投屏").performClick()
        compose.waitFor { compose.shows("已断开 TV 投屏") }
        assertEquals(null, tv.mediaUrl)
        // After the stop, the receiver neither plays nor keeps its main audio muted.
        assertTrue(!tv.isPlaying && !tv.mainAudioMuted)
    }

    /** Follow-along plays the phone's own copy of the material. */
    private fun keepLocalCopy() = runBlocking {
        // 40 000 bytes of content; the local-file test checks that the receiver fetched exactly
        // that many.
        val file = File(app.cacheDir, "lesson.m4a").apply { writeBytes(ByteArray(40_000) { (it % 251).toByte() }) }
        // Stored as the material's local original, keyed by publicId, which makes the cast stream
        // from the phone.
        MediaCacheRepository(app, AppDatabase.getInstance(app).localMaterialDao()).saveLocalOriginal(material.publicId, file).getOrThrow()
    }

    /** Follow-along as its route opens; its TV button finds the receiver and opens the cast screen in place. */
    private fun castFromFollowAlong() {
        runBlocking { FollowAlongGuideStore.markCoachMarksSeen(app) }
        // The test waits for Home before navigating, so the NavController already has its graph.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitForText("每日打卡")
        // Opens follow-along directly on the NavController instead of going through the UI.
        PlayerTestSupport.navController(activity).navigate(Route.FollowAlong.create(material.publicId))
        // Waits until the TV button exists before clicking it.
        compose.waitFor { compose.onAllNodes(hasContentDescription("投到电视")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("投到电视").performClick()
        // The long timeout covers the receiver search before the cast screen shows its scan
        // button.
        compose.waitFor(30_000) { compose.shows("搜索设备") }
    }

    /**
     * Shadows the microphone so that a recording returns whatever MicrophoneStandIn.speech holds.
     */
    @Test
    @Config(shadows = [MicrophoneStandIn::class])
    fun fromFollowAlongATakeIsPlayedOnTheTvAndTheRememberedTvReconnects() {
        keepLocalCopy()
        // Granting the permission up front keeps a permission prompt from interrupting the record
        // button.
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        castFromFollowAlong()
        connect()
        // A follow-along take of the current sentence, played on the TV with the sentence.
        MicrophoneStandIn.speech = TestHost.speak("Good morning.")
        compose.onNodeWithText("跟读录音").performClick()
        compose.waitForText("停止录音")
        // Moves the test clock 1.5 s forward so the take has length before it is stopped.
        compose.advance(1500)
        compose.onNodeWithText("停止录音").performClick()
        compose.onNodeWithText("播放我的跟读").performClick()
        // There must be exactly one dub URL, and the receiver must have fetched it with status 200
        // and a non-empty body.
        compose.waitFor { tv.fetches().any { it.url == tv.dubAudioUrls.singleOrNull() && it.status == 200 && it.bytes > 0 } }

        compose.onNodeWithText("结束投屏").performClick()
        compose.waitFor { compose.shows("已断开 TV 投屏") }
        // Reconnects to the stored host and port without a scan.
        compose.onNodeWithText("快速连接上次的电视").performClick()
        waitConnected()
        // Only one pair/bind across both connections shows that the reconnect reused the stored
        // pairing instead of pairing again.
        assertEquals(1, tv.requests().count { it == "POST /cast/pair/bind" })
        assertTrue(tv.isPlaying)
        // The stop is done (and the phone's local stream server closed) once the page says so.
        compose.onNodeWithText("结束投屏").performClick()
        compose.waitFor { tv.mediaUrl == null && compose.shows("已断开 TV 投屏") }
    }

    @Test
    fun aLocalFileIsServedToTheTvByThePhone() {
        keepLocalCopy()
        openCast()
        connect()
        // The receiver fetches the media once the cast starts; the assertions below expect exactly
        // one fetch.
        compose.waitFor { tv.fetches().isNotEmpty() }
        val fetch = tv.fetches().single()
        // The phone serves the file itself on port 19090 at PHONE_IP, not from the backend origin.
        assertTrue(fetch.url, fetch.url.startsWith("http://$PHONE_IP:19090/stream/"))
        assertEquals(200, fetch.status)
        // The full 40 000-byte file written by keepLocalCopy was streamed.
        assertEquals(40_000L, fetch.bytes)
        compose.onNodeWithText("结束投屏").performClick()
        compose.waitFor { compose.shows("已断开 TV 投屏") }
    }

    /**
     * An expired session costs exactly one refresh and the control still works. A forgotten
     * session fails the control, shows the re-pair message and clears the stored secret.
     */
    @Test
    fun anExpiredSessionIsRefreshedOnceAndADroppedOneAsksForThePinAgain() {
        openCast()
        connect()
        tv.expireSessions()
        // This pause runs against the expired session and must still reach the receiver.
        compose.onNodeWithContentDescription("暂停").performClick()
        compose.waitFor { !tv.isPlaying }
        // Exactly one refresh served the expired session.
        assertEquals(1, tv.refreshCount)

        // Drops the sessions entirely on the receiver's side; the play button is clicked once the
        // status poll has shown it.
        tv.forgetSessions()
        compose.waitFor { compose.onAllNodes(hasContentDescription("播放")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("播放").performClick()
        compose.waitFor { compose.shows("TV 播放控制失败：投屏会话已失效，请重新输入电视 PIN 配对") }
        // Playback stays stopped when the control fails.
        assertTrue(!tv.isPlaying)
        assertEquals("", TvCastAuthStore.getSecret(app))
    }

    private companion object {
        const val PIN = "4821"
        const val PHONE_IP = "127.0.0.7"
        const val DEVICE = "句刻TV端 (127.0.0.1:18080)"
    }
}
