/*
 * Drives the Baidu Netdisk import from MainActivity against pan, whose files come from a temp
 * directory, and the app backend. Setup logs a phone in, clears the import session and the saved
 * netdisk token, points the netdisk and OAuth URLs at pan, builds a small file tree and reports
 * Wi-Fi. Authorising runs BaiduOAuthActivity by hand: the test fetches its page over HTTP, gives
 * the 302 redirect to the WebView client, then returns the activity's result. The first test
 * browses, imports and advances the clocks until processing ends; the second starts with an
 * expired token.
 */
package com.norvotia.followread.ui.baidu

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import com.norvotia.followread.MainActivity
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.TestHost.shows
import com.norvotia.followread.TestHost.waitFor
import com.norvotia.followread.TestHost.waitForText
import com.norvotia.followread.TestHost.waitRunning
import com.norvotia.followread.baidu.BaiduPanStandIn
import com.norvotia.followread.data.BaiduPanTokenStore
import com.norvotia.followread.data.StudyRepository
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.di.NetworkModule
import com.norvotia.followread.importsession.MaterialImportSession
import com.norvotia.followread.ui.main.MainTab
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Baidu Netdisk import from MainActivity: authorise, browse, import into the Library (stand-ins for Baidu and the backend). */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BaiduNetdiskImportTest {
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = kotlinx.coroutines.Dispatchers.Main)

    private val backend = TestHost.backend()
    private val pan = BaiduPanStandIn.shared()
    /**
     * A new temp directory for each test instance, handed to pan.reset during setup.
     */
    private val root = java.nio.file.Files.createTempDirectory("netdisk").toFile()
    private lateinit var main: Activity

    // The screen's own labels (ComposableSingletons.BaiduNetdiskScreenKt), written as the code writes them.
    private val authorise = "\u6388\u6743\u767e\u5ea6\u7f51\u76d8"
    private val up = "\u4e0a\u4e00\u7ea7"
    private val import = "\u8f6c\u5b58\u5230\u8ddf\u8bfb"

    @Before
    fun boundPhoneOnWifiWithANetdisk() = runBlocking<Unit> {
        val (access, refresh) = backend.loginAs("13500000041")
        TokenStore(app).saveTokens(access, refresh)
        MaterialImportSession.reset()
        BaiduPanTokenStore(app).clear()
        // Points the app's netdisk API and OAuth page at pan. Like the backend URL, these
        // properties stay set for the rest of the JVM.
        System.setProperty("followread.baiduPanBaseUrl", pan.baseUrl)
        System.setProperty("followread.baiduOAuthUrl", pan.authorizeUrl)
        // Requires espeak-ng on the host. copyTo creates the Lessons folder, which does not exist
        // yet.
        TestHost.speak("Hello. Nice to meet you.").copyTo(root.resolve("Lessons/greeting.wav"))
        root.resolve("Lessons/notes.txt").writeText("notes")
        root.resolve("Lessons/Unit 1").mkdirs()
        // A byte copy of greeting.wav, so the root also holds an importable audio file.
        root.resolve("Archive.wav").writeBytes(root.resolve("Lessons/greeting.wav").readBytes())
        // Sixteen zero bytes under a .jpg name: a file the browser must not list.
        root.resolve("cover.jpg").writeBytes(ByteArray(16))
        pan.reset(root)
        // The host is on Wi-Fi (the "Wi-Fi only" import setting is on by default).
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        // Attaches Wi-Fi capabilities to the active network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
    }

    private fun openBaiduImport() {
        compose.waitForText("导入素材")
        compose.onNodeWithText("导入素材").performClick()
        compose.waitForText("百度网盘导入")
        compose.onNodeWithText("百度网盘导入").performClick()
        // Waits for either the authorise button, shown when there is no token, or a path, shown
        // once a saved token has listed a folder.
        compose.waitFor { compose.shows(authorise) || compose.shows("/") }
    }

    /** The OAuth page: the host's browser fetches the authorise page and follows its redirect back to the activity. */
    private fun authoriseThroughTheOAuthPage() {
        compose.onNodeWithText(authorise).performClick()
        // The click starts the OAuth activity for a result. peek leaves the intent in place for
        // nextStartedActivityForResult.
        compose.waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(BaiduOAuthActivity::class.java.name, started.intent.component?.className)
        val oauth = Robolectric.buildActivity(BaiduOAuthActivity::class.java, started.intent).setup().get()
        // The WebView is the content view's first child. Its last loaded URL is the authorise page
        // on pan.
        val web = oauth.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val page = URL(shadowOf(web).lastLoadedUrl).openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302 and its Location header can be read directly.
        page.instanceFollowRedirects = false
        assertEquals(302, page.responseCode)
        val redirect = Uri.parse(page.getHeaderField("Location"))
        // Robolectric's WebView loads nothing, so the redirect is handed over as a hand-built
        // main-frame GET with no gesture.
        val request = object : WebResourceRequest {
            override fun getUrl() = redirect
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Returning true means the client took over the callback URL. The activity must then have
        // finished with its result.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request))
        assertTrue(oauth.isFinishing)
        shadowOf(main).receiveResult(started.intent, shadowOf(oauth).resultCode, shadowOf(oauth).resultIntent)
    }

    /** Lets the clocks run (the Library's import poll waits 2.5 s between checks) until [condition] holds. */
    private fun waitRunning(condition: () -> Boolean) = compose.waitRunning(90_000, { "${MaterialImportSession.state.value}" }, condition)

    /**
     * The top edge in root coordinates: a smaller value is higher on screen, which is how list
     * order is checked.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun authoriseBrowseImportAFileIntoTheLibraryAndItIsMarkedImported() = runBlocking<Unit> {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openBaiduImport()
        authoriseThroughTheOAuthPage()

        // Root: folders first, then only the media the import allows.
        compose.waitForText("Archive.wav")
        // Folders are listed above files, and the JPEG is not listed at all.
        assertTrue(top("Lessons") < top("Archive.wav"))
        assertFalse(compose.shows("cover.jpg"))
        compose.onNodeWithText("Lessons").performClick()
        compose.waitForText("greeting.wav")
        // Inside Lessons, the path and the subfolder are shown, and the text file is hidden.
        assertTrue(compose.shows("/Lessons") && compose.shows("Unit 1") && !compose.shows("notes.txt"))
        // The up button returns to the root before the test goes back into Lessons.
        compose.onNodeWithContentDescription(up).performClick()
        compose.waitForText("Archive.wav")
        compose.onNodeWithText("Lessons").performClick()
        compose.waitForText("greeting.wav")

        // Import: copyright declaration once, then the backend fetches the dlink and processes the speech.
        compose.onNodeWithContentDescription(import).performClick()
        compose.waitForText("版权声明")
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("确认并继续").performClick()
        // Confirming moves to a screen where the History tab label can appear more than once, so
        // the last match is clicked.
        compose.waitForText(MainTab.HISTORY.label)
        compose.onAllNodes(hasText(MainTab.HISTORY.label)).onLast().performClick()
        // Built from the API service alone, this reads the backend's materials under the saved
        // session.
        val repo = StudyRepository(NetworkModule.apiService)
        // Finished once the session has no active item, the file is listed and the processing
        // label is gone.
        waitRunning { MaterialImportSession.state.value.activePublicId == null && compose.shows("greeting.wav") && !compose.shows("处理中…") }
        val material = repo.getMaterials().getOrThrow().first.single()
        assertEquals("completed", material.importStatus)
        val segments = repo.getSegments(material.id).getOrThrow()
        assertTrue(segments.isNotEmpty() && segments.all { it.text.isNotBlank() })
        // At least one GET under /file/ reached pan during the import.
        assertTrue(pan.requests().any { it.startsWith("GET /file/") })

        // Back in the Netdisk (still authorised) the file is marked imported.
        compose.onAllNodes(hasText(MainTab.HOME.label)).onLast().performClick()
        openBaiduImport()
        compose.waitForText("Lessons")
        compose.onNodeWithText("Lessons").performClick()
        // A substring match, because the imported mark is only part of the row's text.
        compose.waitFor { compose.shows("已导入", substring = true) }
    }

    @Test
    fun anExpiredAuthorisationShowsTheErrorAndAuthorisingAgainListsTheRoot() = runBlocking<Unit> {
        // A saved token pan does not accept, so the first listing fails and shows the errno text.
        BaiduPanTokenStore(app).setAccessToken("bd.expired")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openBaiduImport()
        compose.waitForText("百度网盘 errno=-6")
        authoriseThroughTheOAuthPage()
        compose.waitForText("Archive.wav")
        // After authorising again, the root is listed and the error text is gone.
        assertFalse(compose.shows("百度网盘 errno=-6"))
    }
}
