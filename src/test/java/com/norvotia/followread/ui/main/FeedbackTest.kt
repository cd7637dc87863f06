/*
 * Robolectric test of the feedback form under Me and then Settings. Before the test, a user is
 * logged in on the test backend and the tokens are saved with TokenStore, so MainActivity opens
 * signed in. The test first checks that the submit button stays disabled for blank text. It then
 * serves an image through a registered content URI and answers the app's GET_CONTENT request with
 * it. After filling in the text and contact fields, it reads the single feedback the backend
 * recorded and compares its content, contact and image size.
 */
package com.norvotia.followread.ui.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.norvotia.followread.MainActivity
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.TestHost.waitFor
import com.norvotia.followread.TestHost.waitForText
import com.norvotia.followread.data.TokenStore
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileInputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Me → Settings → 意见反馈: the form posts text, contact and a picked image to the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * One backend per test instance; loggedIn and the final assertions use this same object.
     */
    private val backend = TestHost.backend()

    @Before
    fun loggedIn() = runBlocking<Unit> {
        val (access, refresh) = backend.loginAs("13500000041")
        TokenStore(app).saveTokens(access, refresh)
    }

    @Test
    fun feedbackWithAnImageReachesTheServerAndEmptyTextCannotBeSent() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitForText(MainTab.ME.label)
        compose.onNodeWithText(MainTab.ME.label).performClick()
        compose.waitFor { compose.onAllNodes(hasContentDescription("设置")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("设置")).performClick()
        compose.waitForText("意见反馈")
        compose.onNodeWithText("意见反馈").performScrollTo().performClick()
        compose.waitForText("问题与意见反馈")

        val submit = compose.onNode(hasText("提交") and hasClickAction())
        submit.assertIsNotEnabled()
        // Three spaces must still leave submit disabled, so whitespace-only text counts as empty.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("   ")
        submit.assertIsNotEnabled()

        // Writes a 24×24 RGB PNG to the cache dir; its file length is the number the server's byte
        // count must match at the end.
        val image = File(app.cacheDir, "shot.png").also { ImageIO.write(BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB), "png", it) }
        val uri = Uri.parse("content://com.norvotia.test.docs/document/shot.png")
        // The content resolver shadow serves the file's bytes for this URI, so the app reads it as
        // if a document provider returned it.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(image) }
        compose.onNodeWithText("添加图片").performClick()
        compose.waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // Hands the picker's result back to the activity with the registered URI; the remove-image
        // control appearing shows the attachment was accepted.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitFor { compose.onAllNodes(hasContentDescription("移除图片")).fetchSemanticsNodes().isNotEmpty() }

        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Import stays at processing")
        // The last editable field is the contact field.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("wx: reader01")
        submit.assertIsEnabled().performClick()
        compose.waitForText("提交成功，感谢你的反馈")
        // single() also asserts that exactly one submission reached the server.
        val sent = backend.feedbacks().single()
        assertEquals("Import stays at processing", sent.content)
        assertEquals("wx: reader01", sent.contact)
        assertEquals(image.length().toInt(), sent.imageBytes)
    }
}
