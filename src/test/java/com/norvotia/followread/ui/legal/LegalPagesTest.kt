/*
 * Robolectric tests of how the legal pages are reached and what they show when offline. Before
 * each test, firstLaunch resets the session and the consent state. The first test drives the
 * splash activity's consent dialog: it clicks the privacy link span, checks that the resulting
 * intent resolves to MainActivity, and waits for the policy title. The second test opens the user
 * agreement from MainActivity's Compose screen. It then finds the page's WebView in the view tree
 * and sends its client a host-lookup error, so the offline text appears without any real network
 * failure.
 */
package com.norvotia.followread.ui.legal

import android.content.DialogInterface
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.norvotia.followread.MainActivity
import com.norvotia.followread.R
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.shows
import com.norvotia.followread.TestHost.waitFor
import com.norvotia.followread.TestHost.waitForText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Legal pages: reached from the consent dialog and the login screen; offline text when the page cannot load. */
@RunWith(RobolectricTestRunner::class)
class LegalPagesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Each test starts as a first launch, with no session and no recorded consent, which is what
     * makes the splash show the consent dialog.
     */
    @Before
    fun firstLaunch() {
        TestHost.backend()
        TestHost.resetSession()
        TestHost.resetConsent()
    }


    /**
     * Depth-first search of the view tree for the first WebView. It returns null while none is
     * attached yet, so callers poll it inside waitUntil.
     */
    private fun webView(root: View): WebView? = when (root) {
        is WebView -> root
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { webView(root.getChildAt(it)) }
        else -> null
    }

    @Test
    fun theConsentDialogsPrivacyLinkOpensThePrivacyPolicy() {
        val splash = TestHost.launchSplash().get()
        TestHost.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val body = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.consent_body)
        val text = body.text as Spanned
        // The span is looked up at the first character of the link text; single() fails the test
        // if no clickable span, or more than one, covers it.
        val start = text.indexOf("《隐私政策》")
        text.getSpans(start, start + 1, ClickableSpan::class.java).single().onClick(body)

        val link = shadowOf(splash).nextStartedActivity
        // Resolving through the package manager checks that the manifest routes the link to
        // MainActivity, not only what the intent contains.
        val handler = TestHost.app.packageManager.resolveActivity(link, 0)?.activityInfo?.name
        assertEquals(MainActivity::class.java.name, handler)
        Robolectric.buildActivity(MainActivity::class.java, link).setup()
        compose.waitForText("隐私政策")
    }

    @Test
    fun theUserAgreementShowsItsOfflineTextWhenThePageCannotLoad() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitForText("《用户协议》")
        compose.onNodeWithText("《用户协议》").performClick()
        compose.waitForText("用户协议")

        TestHost.waitUntil { webView(main.window.decorView) != null }
        val web = webView(main.window.decorView)!!
        // A minimal main-frame request for the URL the WebView currently holds, so the error below
        // is reported for the page itself.
        val request = object : WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse(web.url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // Calls the client the app installed on this WebView directly, using the fake request and
        // a name-not-resolved error.
        shadowOf(web).webViewClient.onReceivedError(web, request, error)
        compose.waitFor { compose.shows("《用户协议》页面暂时无法加载。", substring = true) }
    }
}
