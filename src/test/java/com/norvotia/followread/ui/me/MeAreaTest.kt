/*
 * Robolectric tests of pages under the Me tab, each run from MainActivity against the test
 * backend. Most tests seed a user, store its tokens through loginAs, and then call openMeTab to
 * launch the activity and select Me. One test logs in through WeChat with AuthRepository instead,
 * and the invite test first signs two friends up through AuthRepository. Results are checked on
 * the server, in the avatar cache, on the clipboard and in Robolectric toasts. seeMessage steps
 * the Compose clock by hand to catch a message shown while a countdown is running.
 */
package com.norvotia.followread.ui.me

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.norvotia.followread.MainActivity
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.TestHost.shows
import com.norvotia.followread.TestHost.waitFor
import com.norvotia.followread.TestHost.waitForText
import com.norvotia.followread.data.AuthRepository
import com.norvotia.followread.data.AvatarCacheRepository
import com.norvotia.followread.data.TokenStore
import com.norvotia.followread.ui.main.MainTab
import com.yalantis.ucrop.UCropActivity
import com.yalantis.ucrop.view.UCropView
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Me tab's profile, phone binding, invite and system-message pages, from MainActivity on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MeAreaTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = TestHost.backend()

    /**
     * Seeds the user so the nickname exists on the server, then saves the issued tokens where the
     * app reads them; this has to run before the activity is built.
     */
    private fun loginAs(phone: String, nickname: String) = runBlocking {
        backend.seedUser(phone, nickname = nickname)
        val (access, refresh) = backend.loginAs(phone)
        TokenStore(app).saveTokens(access, refresh)
    }

    /**
     * Returns the activity so tests can read the activities it starts and feed results back to it.
     */
    private fun openMeTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitForText(MainTab.ME.label)
        compose.onNodeWithText(MainTab.ME.label).performClick()
        return main
    }

    /**
     * An editable field located by its current text, for example the nickname field that still
     * holds the old name.
     */
    private fun field(text: String) = compose.onNode(hasSetTextAction() and hasText(text))

    /** A snackbar behind the running resend countdown: the clock is moved by hand so it is not skipped. */
    private fun seeMessage(text: String) {
        // With auto-advance off, Compose time only moves in the 100 ms steps below. The finally
        // block turns it back on even if the check throws, so later waits behave normally.
        compose.mainClock.autoAdvance = false
        try {
            val end = System.currentTimeMillis() + 10_000
            // Each pass advances 100 ms of Compose time, drains the main looper and sleeps 10 ms.
            // After 10 s of wall time, check throws an IllegalStateException naming the message.
            while (!compose.shows(text)) {
                check(System.currentTimeMillis() < end) { "no message $text" }
                compose.mainClock.advanceTimeBy(100)
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        } finally {
            compose.mainClock.autoAdvance = true
        }
    }

    @Test
    fun nicknameIsSavedAndWechatBindingSaysWechatIsMissing() {
        loginAs("13800000101", "小明")
        openMeTab()
        compose.waitForText("小明")
        compose.onNodeWithText("小明").performClick()
        compose.waitForText("个人资料")

        // The bind row appears only once the profile has loaded, so the test waits for it before
        // scrolling to it.
        compose.waitFor { compose.shows("绑定微信") }
        compose.onNodeWithText("绑定微信").performScrollTo().performClick()
        // The test expects the not-installed notice rather than any binding flow.
        compose.waitForText("未安装微信")

        // performTextReplacement swaps the whole field content for the new nickname.
        field("小明").performTextReplacement("小红")
        compose.onNodeWithText("保存").performScrollTo().performClick()
        compose.waitForText("保存成功")
        compose.onNodeWithContentDescription("返回").performClick()
        // Seeing the new name back on the Me tab shows the save reached what that tab displays.
        compose.waitForText("小红")
    }

    /**
     * Native graphics mode gives real pixels for bitmap encoding, decoding and cropping, which the
     * size check at the end depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anAvatarIsPickedCroppedUploadedAndCached() {
        loginAs("13800000105", "头像用户")
        val main = openMeTab()
        compose.waitForText("头像用户")
        compose.onNodeWithText("头像用户").performClick()
        compose.waitForText("个人资料")
        compose.onNodeWithContentDescription("头像").performClick()

        // The host's part: the system photo picker hands back a real image.
        val picked = File(app.cacheDir, "picked.png")
        // A 120×80 red PNG. Because it is not square, an 80×80 result at the end shows that a crop
        // took place.
        FileOutputStream(picked).use { out ->
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        // The avatar click started a picker for a result; it is taken from the shadow and answered
        // with the file's URI.
        val pick = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        // The app starts uCrop on the picked image; its activity crops it to the square the app asked for
        // and the app gets the activity's own result back.
        val crop = shadowOf(main).nextStartedActivityForResult
        // The crop intent the app started is run as a real UCropActivity.
        val cropper = Robolectric.buildActivity(UCropActivity::class.java, crop.intent).setup().get()
        val cropView = cropper.findViewById<UCropView>(com.yalantis.ucrop.R.id.ucrop).cropImageView
        // The crop menu item works only after the image has loaded into the crop view.
        TestHost.waitUntil { cropView.drawable != null }
        shadowOf(cropper).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop)
        TestHost.waitUntil { cropper.isFinishing }
        // The cropper's own result code and data are returned to the app, as the system would do
        // once it finishes.
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)

        compose.waitForText("头像已更新并已下载到本地")
        // Reads the current user again from the server to learn the new avatar URL.
        val avatarUrl = runBlocking { AuthRepository(tokenStore = TokenStore(app)).getCurrentUser().getOrThrow() }.avatarUrl!!
        val cached = AvatarCacheRepository(app).getCachedFile(avatarUrl)!!
        // The storage key is the part after /files/; the cached bytes must equal what the server
        // stored under that key.
        val key = avatarUrl.substringAfter("/files/")
        assertArrayEquals(backend.uploadedObject(key), cached.readBytes())
        val avatar = BitmapFactory.decodeByteArray(cached.readBytes(), 0, cached.readBytes().size)
        // A 120×80 source giving 80×80 shows the cached file is the square crop, not the original
        // picture.
        assertEquals(80 to 80, avatar.width to avatar.height)
    }

    @Test
    fun aPhoneIsBoundWithTheCodeTheServerSentAndAWrongCodeIsRefused() {
        // A WeChat account has no phone yet.
        backend.registerWechatCode("wx-code-1", "openid-1", "微信同学")
        // Logging in with the registered code through AuthRepository stores the session, so the
        // activity opens as this WeChat user, who has no phone yet.
        runBlocking { AuthRepository(tokenStore = TokenStore(app)).loginWechat("wx-code-1").getOrThrow() }
        openMeTab()
        compose.waitForText("微信同学")
        compose.onNodeWithText("微信同学").performClick()
        compose.waitForText("去绑定")
        compose.onNodeWithText("去绑定").performClick()
        compose.waitForText("绑定手机号")

        val phone = "13900000102"
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(phone)
        compose.onNodeWithText("获取验证码").performClick()
        // Waits both for the server to have issued a code and for the 60-second resend countdown
        // to start.
        compose.waitFor { backend.smsCode(phone) != null && compose.shows("60s") }
        val code = backend.smsCode(phone)!!
        val codeField = compose.onAllNodes(hasSetTextAction())[1]

        // A wrong code is chosen so it can never equal the real one: 111111 if the real code
        // happens to be 000000, otherwise 000000.
        codeField.performTextReplacement(if (code == "000000") "111111" else "000000")
        compose.onNodeWithText("绑定").performClick()
        // The error appears while the resend countdown is still running, hence seeMessage rather
        // than waitForText.
        seeMessage("验证码错误")

        codeField.performTextReplacement(code)
        compose.onNodeWithText("绑定").performClick()
        compose.waitForText("个人资料")
        // The bound number is shown masked, so 13900000102 appears as 139****0102.
        compose.waitForText("139****0102")
        assertEquals("手机号绑定成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theInviteCodeIsCopiedSharingNeedsWechatAndInvitedFriendsAreListed() {
        backend.seedUser("13800000103", nickname = "邀请人")
        // The inviter's code is read from the server and passed to both sign-ups below.
        val code = backend.inviteCodeOf("13800000103")!!
        // Two friends sign up with the code: one by SMS (rewarded), one by WeChat (no phone yet).
        runBlocking {
            val repo = AuthRepository(tokenStore = TokenStore(app))
            repo.sendSmsCode("13900000106").getOrThrow()
            // The SMS sign-up uses the code the server recorded for that phone, together with the
            // invite code.
            repo.loginSms("13900000106", backend.smsCode("13900000106")!!, code).getOrThrow()
            backend.registerWechatCode("wx-code-2", "openid-2", "微信好友甲")
            repo.loginWechat("wx-code-2", code).getOrThrow()
        }
        loginAs("13800000103", "邀请人")
        openMeTab()
        compose.waitForText("邀请好友")
        compose.onNodeWithText("邀请好友").performScrollTo().performClick()
        compose.waitForText(code)
        // The two friend rows differ: the WeChat friend is waiting for a phone, while the SMS
        // friend's row shows its reward and channel.
        compose.waitForText("待绑手机")
        for (shown in listOf("已发放", "短信")) compose.onNodeWithText(shown, substring = true).assertExists()

        compose.onNodeWithText("复制邀请码").performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard's first item must hold exactly the invite code.
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("邀请码已复制", ShadowToast.getTextOfLatestToast())

        compose.onNodeWithText("微信好友").performScrollTo().performClick()
        // Sharing to WeChat only produces a toast here, so the test polls the latest toast text.
        compose.waitFor { ShadowToast.getTextOfLatestToast() == "未安装微信" }
    }

    @Test
    fun systemMessagesClearTheBadgeAndTheirLinkOpensTheWebPage() {
        loginAs("13800000104", "读者")
        // One message with an action link, so the unread badge should read 1.
        backend.addSysMessage("新功能上线", "跟读评分更准了", actionText = "查看详情", actionUrl = "https://example.org/news")
        openMeTab()
        // Matches a node that is described as system messages and also shows 1; no match later
        // means the badge has cleared.
        val badge = hasContentDescription("系统消息") and hasText("1")
        compose.waitFor { compose.onAllNodes(badge).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithContentDescription("系统消息").performClick()
        compose.waitForText("跟读评分更准了")
        compose.onNodeWithText("查看详情 ›").performClick()
        // The action title showing and the message text gone mean the link's web page has opened.
        compose.waitFor { compose.shows("查看详情") && !compose.shows("跟读评分更准了") }

        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitForText("跟读评分更准了")
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitFor { compose.shows("邀请好友") }
        // After the message has been read, Me must show no badge with the count 1.
        assertEquals(0, compose.onAllNodes(badge).fetchSemanticsNodes().size)
    }
}
