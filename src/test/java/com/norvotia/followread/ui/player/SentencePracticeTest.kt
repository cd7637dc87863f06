package com.norvotia.followread.ui.player

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.TestHost.shows
import com.norvotia.followread.TestHost.waitFor
import com.norvotia.followread.TestHost.waitForText
import com.norvotia.followread.api.CreateOrderBody
import com.norvotia.followread.backend.BackendStandIn
import com.norvotia.followread.data.SentencePracticeStore
import com.norvotia.followread.di.NetworkModule
import com.norvotia.followread.host.MicrophoneStandIn
import com.norvotia.followread.navigation.Route
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A material whose core analysis has the pattern "I like ..." (pt_1). */
internal fun seedPracticeMaterial(backend: BackendStandIn) =
    backend.seedMaterial("Weekend", 20, segmentTexts = listOf("I like to read books.", "My brother plays football."))

/** Buys a month of membership for the logged-in user; the test marks the order paid. */
internal fun becomeMember(backend: BackendStandIn) = runBlocking {
    val order = NetworkModule.apiService.createOrder(CreateOrderBody("membership", "vip_month")).body()!!.data!!
    check(backend.markOrderPaid(order.orderNo))
}

/** Holds the record button while the microphone hears [MicrophoneStandIn.speech], then lets go. */
internal fun ComposeTestRule.holdToRecord() {
    // Only down: the press stays held until the release below.
    onNodeWithText("按住录音").performTouchInput { down(center) }
    waitFor { shows("结束录音", substring = true) }
    Thread.sleep(300)
    // The release goes to the node labelled with the recording text, since the button's label
    // changed while held.
    onNodeWithText("结束录音", substring = true).performTouchInput { up() }
}

/** Sentence-pattern practice (句型练习) from its route: speech made by espeak-ng into the microphone stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicrophoneStandIn::class])
class SentencePracticeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = TestHost.backend()

    @Before
    fun loggedInWithMicrophone() {
        logInAs(backend, "13500000022")
        // Granted in advance, so recording starts without a permission prompt.
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        MicrophoneStandIn.speech = null
    }

    @Test
    fun aMemberRecordsAPatternSentenceGetsTheWordsBackSubmitsAndTheFeedbackIsKept() {
        becomeMember(backend)
        val m = seedPracticeMaterial(backend)
        // Set before the screen opens, so the first recording already hears this sentence.
        MicrophoneStandIn.speech = TestHost.speak("I like to read books every day.")
        // The lambda waits for Home before the practice route is opened.
        openInMainActivity(Route.SentencePractice.create(m.publicId)) { compose.waitForText("每日打卡") }
        compose.waitForText("I like ...")

        compose.holdToRecord()
        // Up to 60 s for recognition; the words come back in lower case.
        compose.waitFor(60_000) { compose.shows("i like to read books", substring = true) }
        compose.onNodeWithText("提交").performClick()
        compose.waitFor(30_000) { compose.shows("用上了句型", substring = true) }
        compose.waitForText("很好")
        compose.waitForText("已提交 1/2 题")

        // The record is kept locally under the material and pattern pt_1; !! fails the test if
        // none was saved.
        val record = runBlocking { SentencePracticeStore(app).getRecordOnce(m.publicId, "pt_1") }!!
        assertTrue(record.asrText, record.asrText.contains("like to read books"))
        assertEquals("good", record.feedbackLevel)
    }

    @Test
    fun silenceIsNotRecognisedAndANonMemberIsStoppedAtSubmit() {
        // No becomeMember here, so the user stays a non-member.
        val m = seedPracticeMaterial(backend)
        openInMainActivity(Route.SentencePractice.create(m.publicId)) { compose.waitForText("每日打卡") }
        compose.waitForText("I like ...")

        compose.holdToRecord()
        compose.waitFor(60_000) { compose.shows("没有识别到有效内容，可以再说一次") }

        MicrophoneStandIn.speech = TestHost.speak("I like to read books every day.")
        // Waits for the record button to return before recording again.
        compose.waitForText("按住录音")
        compose.holdToRecord()
        compose.waitFor(60_000) { compose.shows("i like to read books", substring = true) }
        compose.onNodeWithText("提交").performClick()
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "该功能需要开通会员后使用" }
        assertFalse(backend.requests().any { it.contains("sentence-practice/feedback") })
    }
}
