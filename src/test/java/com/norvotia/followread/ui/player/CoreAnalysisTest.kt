package com.norvotia.followread.ui.player

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.norvotia.followread.MainActivity
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.TestHost.shows
import com.norvotia.followread.TestHost.waitFor
import com.norvotia.followread.TestHost.waitForText
import com.norvotia.followread.data.FollowReadGuideStore
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.navigation.Route
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Opens [route] in MainActivity's navigation graph, as the app's own buttons do: the activity's NavHost
 * controller is found among the observers it registers on the activity's lifecycle.
 */
internal fun openInMainActivity(route: String, waitFor: () -> Unit): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    waitFor()
    PlayerTestSupport.navController(activity).navigate(route)
    return activity
}

/** Logs [phone] in on the backend stand-in and saves the session as the app does. */
internal fun logInAs(backend: com.norvotia.followread.backend.BackendStandIn, phone: String) = runBlocking {
    val (access, refresh) = backend.loginAs(phone)
    TokenStore(app).saveTokens(access, refresh)
}

/** The core analysis (精读分析) of a material, entered from its follow-read page's learning path. */
@RunWith(RobolectricTestRunner::class)
class CoreAnalysisTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = TestHost.backend()

    @Before
    fun loggedIn() {
        TestHost.offerMediaCodecs()
        logInAs(backend, "13500000021")
        runBlocking { FollowReadGuideStore.markPortraitCoachMarksSeen(app) }
    }

    @Test
    fun showsTheMaterialsKeywordsPatternsAndTranslatedSentencesAndOpensPatternPractice() {
        val m = seedPracticeMaterial(backend)
        backend.setMedia(m.publicId, TestHost.speak("I like to read books. My brother plays football."))
        openInMainActivity(Route.FollowRead.create(m.publicId)) { compose.waitForText("每日打卡") }
        compose.waitForText("学习路径")
        if (!compose.shows("理解")) compose.onNodeWithText("展开").performClick()
        compose.waitForText("理解")
        compose.onNodeWithText("理解").performClick()
        compose.waitForText("喜欢")
        compose.onNodeWithText("句子").performClick()
        compose.waitFor { compose.shows("我喜欢", substring = true) }
        compose.onNodeWithText("句型").performClick()
        compose.waitForText("I like ...")
        compose.onNodeWithText("写作业").performClick()
        compose.waitForText("请用这个句型，造一个句子。")
        compose.waitForText("已提交 0/2 题")
    }
}
