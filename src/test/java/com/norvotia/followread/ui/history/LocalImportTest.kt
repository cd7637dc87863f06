package com.norvotia.followread.ui.history

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.norvotia.followread.MainActivity
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.TestHost.shows
import com.norvotia.followread.TestHost.waitFor
import com.norvotia.followread.TestHost.waitForText
import com.norvotia.followread.TestHost.waitRunning
import com.norvotia.followread.data.MediaCacheRepository
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.data.local.AppDatabase
import com.norvotia.followread.di.NetworkModule
import com.norvotia.followread.importsession.MaterialImportSession
import com.norvotia.followread.ui.main.MainTab
import com.norvotia.followread.upload.MediaProcessHelper
import java.io.File
import java.io.FileInputStream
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource

/** Importing a local file from the upload sheet, on Wi-Fi, logged in with a bound phone. */
@RunWith(RobolectricTestRunner::class)
class LocalImportTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = TestHost.backend()
    private val phone = "13500000021"
    private lateinit var main: Activity

    @Before
    fun loggedInOnWifiNotYetDeclared() = runBlocking<Unit> {
        val (access, refresh) = backend.loginAs(phone)
        TokenStore(app).saveTokens(access, refresh)
        MaterialImportSession.reset()
        @Suppress("UNCHECKED_CAST")
        val declaration = Class.forName("com.norvotia.followread.data.CopyrightDeclarationStoreKt")
            .getDeclaredMethod("getCopyrightDeclarationDataStore", Context::class.java)
            .apply { isAccessible = true }.invoke(null, app) as DataStore<Preferences>
        declaration.edit { it.clear() }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Marks the active network as Wi-Fi, which is the network state this class is set up to
        // import under.
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        // Routes Robolectric's log output to stdout so import logs show in the test output.
        ShadowLog.stream = System.out
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Lets the clocks run (the import poll waits 2.5 s between checks) until [condition] holds. */
    private fun waitRunning(condition: () -> Boolean) = compose.waitRunning(120_000, { "${MaterialImportSession.state.value} ${backend.requests().takeLast(12)}" }, condition)

    /**
     * -y overwrites existing outputs, and -nostdin keeps ffmpeg from reading the test's input; a
     * non-zero exit fails the check.
     */
    private fun ffmpeg(vararg args: String) =
        check(ProcessBuilder(listOf("ffmpeg", "-nostdin", "-y", "-loglevel", "error") + args).inheritIO().start().waitFor() == 0)

    /**
     * ffprobe prints the duration in seconds, so "3.52" becomes 3520 ms; toLong truncates any
     * fraction of a millisecond.
     */
    private fun durationMs(file: File): Long =
        ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path).start()
            .inputStream.bufferedReader().readText().trim().toDouble().times(1000).toLong()

    /** The home sheet's local import; the document picker (the host's part) hands back [file]. */
    private fun importFromSheet(file: File, declare: Boolean) {
        // A media-documents content URI named after the file, whose stream is served from the file
        // on disk.
        val uri = Uri.parse("content://com.android.providers.media.documents/document/${file.name}")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        // The duration is registered for this URI because the shadow retriever returns only the
        // metadata it has been given.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs(file).toString())
        compose.onNodeWithText(MainTab.HOME.label).performClick()
        compose.waitForText("导入素材")
        compose.onNodeWithText("导入素材").performClick()
        compose.waitForText("从本机导入")
        compose.onNodeWithText("从本机导入").performClick()
        // Only the first import of a test sees the declaration, because confirming it is stored; a
        // retry in the same test passes declare = false.
        if (declare) {
            compose.waitForText("版权声明")
            // The confirm button must exist before the acknowledgement is ticked, and it is
            // clicked only after the tick.
            compose.onNode(hasText("确认并继续") and hasClickAction()).assertExists()
            compose.onNode(hasText("我已阅读", substring = true) and hasClickAction()).performClick()
            compose.onNodeWithText("确认并继续").performClick()
        }
        // Waits until the sheet has launched the picker.
        compose.waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        assertFalse(compose.shows("版权声明"))
        val started = shadowOf(main).nextStartedActivityForResult
        // The sheet must request content with ACTION_GET_CONTENT; the result hands back the
        // registered URI.
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * An import counts as processed when its title and the count text "共 " show and the processing
     * label has gone.
     */
    private fun processed(title: String) = compose.shows(title, substring = true) && compose.shows("共 ", substring = true) && !compose.shows("处理中…")

    @Test
    fun aSpokenFileIsImportedAndProcessedIntoTimedSegmentsAndAFailedUploadIsRetried() = runBlocking<Unit> {
        // One spoken clip is copied to two file names, so both imports carry the same audio.
        val spoken = TestHost.speak("Hello there. This is a short test of the import.")
        val hello = File(app.cacheDir, "hello.wav").also { spoken.copyTo(it, overwrite = true) }
        importFromSheet(hello, declare = true)
        // Either the client-side import or the server processing label proves the import started.
        compose.waitFor { compose.shows(MaterialImportSession.DISPLAY_CLIENT_IMPORTING) || compose.shows(MaterialImportSession.DISPLAY_PROCESSING) }
        waitRunning { MaterialImportSession.state.value.activePublicId == null && processed("hello") }
        // The material's publicId is read from the first backend GET of a material path starting
        // with m_.
        val pid = backend.requests().first { it.startsWith("GET /api/materials/m_") }.substringAfter("/api/materials/").substringBefore('/')
        assertEquals("completed", backend.materialStatus(pid))
        val segments = NetworkModule.apiService.getSegments(pid).body()!!.data!!.items
        assertTrue(segments.isNotEmpty())
        assertTrue(segments.all { it.text.isNotBlank() && it.endSec > it.startSec })
        // The last segment may end at most 0.5 s past the file's length; a 3.2 s clip allows an
        // end of 3.7 s.
        assertTrue(segments.last().endSec <= durationMs(hello) / 1000.0 + 0.5)

        // The object storage cannot be reached: the import fails, and its retry uploads the kept original.
        backend.objectStorageAvailable = false
        val again = File(app.cacheDir, "again.wav").also { spoken.copyTo(it, overwrite = true) }
        importFromSheet(again, declare = false)
        waitRunning { compose.shows("重试导入") }
        assertTrue(compose.shows("导入失败"))
        // Storage is restored before the retry, so only the first attempt fails.
        backend.objectStorageAvailable = true
        // The media framework reads the kept original's duration (the host's part).
        val failed = MaterialImportSession.state.value.failedPublicId!!
        val kept = MediaCacheRepository(app, AppDatabase.getInstance(app).localMaterialDao()).getLocalOriginalPath(failed)!!.removePrefix("file://")
        ShadowMediaMetadataRetriever.addMetadata(kept, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs(again).toString())
        compose.onNodeWithText("重试导入").performClick()
        waitRunning { MaterialImportSession.state.value.activePublicId == null && processed("again") }
        // One upload completes for the first import and one for the retry.
        assertEquals(2, backend.requests().count { it == "POST /api/materials/direct-upload/complete" })
    }

    @Test
    fun aFileLongerThanTheRemainingQuotaGetsTheServersMessage() = runBlocking<Unit> {
        val long = File(app.cacheDir, "long.mp3")
        // 660 s of silent mono audio, longer than the 600 s the server reports as remaining.
        ffmpeg("-f", "lavfi", "-i", "anullsrc=r=16000:cl=mono", "-t", "660", "-c:a", "libmp3lame", "-b:a", "32k", long.path)
        importFromSheet(long, declare = true)
        // The server's quota message is expected to name the remaining 600 s.
        waitRunning { compose.shows("导入时长不足（剩余 600 秒", substring = true) }
    }

    @Test
    fun aLongImportIsCutInTheSilenceNearItsNominalCut() {
        // A tone with one second of silence at 22 s; the nominal cut is at 20 s.
        val tone = File(app.cacheDir, "tone.wav")
        // A 40 s 440 Hz sine with its volume set to zero between 22 s and 23 s.
        ffmpeg("-f", "lavfi", "-i", "sine=f=440:d=40", "-af", "volume='if(between(t,22,23),0,1)':eval=frame", tone.path)
        // The second segment nominally begins at 20 s; refinement must move that start into the
        // silent 22–23 s span.
        val cut = MediaProcessHelper.refineSegmentBoundariesNearSilence(tone.path, listOf(0.0 to 20.0, 20.0 to 20.0), 40.0)
        assertTrue("cut at ${cut[1].first}", cut[1].first in 22.0..23.0)
    }
}
