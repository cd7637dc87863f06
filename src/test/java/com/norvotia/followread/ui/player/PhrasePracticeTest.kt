package com.norvotia.followread.ui.player

import android.Manifest
import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.norvotia.followread.MainActivity
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.TestHost.shows
import com.norvotia.followread.TestHost.waitFor
import com.norvotia.followread.TestHost.waitForText
import com.norvotia.followread.backend.SeededMaterial
import com.norvotia.followread.data.PhrasePracticeStore
import com.norvotia.followread.host.MicrophoneStandIn
import com.norvotia.followread.navigation.Route
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Phrase practice (短语练习) from its route: speech made by espeak-ng into the microphone stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicrophoneStandIn::class])
class PhrasePracticeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = TestHost.backend()

    /** A member, the microphone allowed and saying the sentence, on the phrase-practice page of a seeded material. */
    private fun openAsMember(phone: String): Pair<SeededMaterial, MainActivity> {
        logInAs(backend, phone)
        becomeMember(backend)
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val m = seedPracticeMaterial(backend)
        MicrophoneStandIn.speech = TestHost.speak("I like to read books every day.")
        val main = openInMainActivity(Route.PhrasePractice.create(m.publicId)) { compose.waitForText("每日打卡") }
        compose.waitForText("read books")
        return m to main
    }

    @Test
    fun aMemberRecordsTheMostImportantPhraseInASentenceSubmitsAndTheFeedbackIsKept() {
        val (m, main) = openAsMember("13500000023")

        compose.holdToRecord()
        compose.waitFor(60_000) { compose.shows("i like to read books", substring = true) }
        compose.onNodeWithText("提交练习").performClick()
        compose.waitFor(30_000) { compose.shows("匹配度", substring = true) }

        val record = runBlocking { PhrasePracticeStore(app).getRecordOnce(m.publicId, "ph_1") }!!
        assertTrue(record.asrText, record.asrText.contains("like to read books"))
        assertTrue(record.feedbackComment!!, record.feedbackComment!!.contains("匹配度"))
        // The level line shows the answer's level and its advice, again when the page is reopened.
        val advice = mapOf("L1" to "发音基本准确", "L2" to "有进步空间", "L3" to "发音差距较大").getValue(record.feedbackLevel!!)
        fun seeLevel() {
            compose.waitFor(30_000) { compose.shows("LEVEL: ${record.feedbackLevel}") && compose.shows(advice, substring = true) }
            assertFalse(compose.shows("等待提交评估..."))
        }
        seeLevel()
        compose.runOnIdle { main.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("每日打卡")
        compose.runOnIdle { PlayerTestSupport.navController(main).navigate(Route.PhrasePractice.create(m.publicId)) }
        seeLevel()
    }

    @Test
    fun aTranscriptThatComesBackAfterMovingToTheNextPhraseStaysOffIt() {
        openAsMember("13500000024")

        compose.holdToRecord()
        // The converted recording is in the cache while the server transcribes it.
        fun converting() = app.cacheDir.listFiles().orEmpty().any { it.name.startsWith("pp_") }
        compose.waitFor(60_000) { converting() }
        // On the test host's small screen the record button lies over this row, so the button's own click runs.
        compose.onNodeWithText("下一条").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor(60_000) { !converting() }
        compose.waitForIdle()
        assertFalse(compose.shows("i like to read books", substring = true))
        assertFalse(compose.shows("提交练习"))
    }
}
