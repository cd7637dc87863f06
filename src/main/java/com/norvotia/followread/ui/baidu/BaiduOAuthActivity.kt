/*
 * Runs the implicit-grant sign-in inside a WebView and turns the final redirect into an activity
 * result. onCreate routes every navigation through onRedirect and then loads the URL from
 * authorizeUrl. onRedirect lets ordinary pages load. On the redirect URI it parses the fragment,
 * sets RESULT_OK with the token or RESULT_CANCELED, and finishes. Callers start it with
 * createIntent and read EXTRA_ACCESS_TOKEN from the result.
 */
package com.norvotia.followread.ui.baidu

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import com.norvotia.followread.BuildConfig

/**
 * 百度网盘授权页：在 WebView 中打开百度 OAuth 授权（implicit grant，scope basic,netdisk），
 * 授权后百度重定向到 [BuildConfig.BAIDU_OAUTH_REDIRECT_URI]#access_token=…，
 * 此页截获该重定向并把 access_token 作为结果返回（[EXTRA_ACCESS_TOKEN]）。
 */
class BaiduOAuthActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                onRedirect(request.url)
        }
        setContentView(web)
        web.loadUrl(authorizeUrl())
    }

    private fun authorizeUrl(): String {
        // When the system property followread.baiduOAuthUrl is set, it replaces the build-time
        // base URL, and the query parameters below are appended to whichever base is used.
        val base = System.getProperty("followread.baiduOAuthUrl") ?: BuildConfig.BAIDU_OAUTH_AUTHORIZE_URL
        return Uri.parse(base).buildUpon()
            .appendQueryParameter("response_type", "token")
            .appendQueryParameter("client_id", BuildConfig.BAIDU_APP_KEY)
            .appendQueryParameter("redirect_uri", BuildConfig.BAIDU_OAUTH_REDIRECT_URI)
            .appendQueryParameter("scope", "basic,netdisk")
            .appendQueryParameter("display", "mobile")
            .build().toString()
    }

    /** The redirect carries the token (or error) in its fragment; other pages load in the WebView. */
    private fun onRedirect(url: Uri): Boolean {
        if (!url.toString().startsWith(BuildConfig.BAIDU_OAUTH_REDIRECT_URI)) return false
        // A missing fragment becomes an empty string, so nothing passes the filter and the token
        // comes out null. Each piece splits at its first '=', and a repeated key keeps its last
        // value. For example, access_token=ab%3D&x=1 gives the token ab=.
        val params = url.encodedFragment.orEmpty().split('&').filter { '=' in it }
            .associate { Uri.decode(it.substringBefore('=')) to Uri.decode(it.substringAfter('=')) }
        val token = params["access_token"]
        // An error redirect or an empty token both end as RESULT_CANCELED.
        if (token.isNullOrBlank()) setResult(RESULT_CANCELED) else setResult(RESULT_OK, Intent().putExtra(EXTRA_ACCESS_TOKEN, token))
        finish()
        // Returning true keeps the WebView from loading the redirect URI itself.
        return true
    }

    companion object {
        const val EXTRA_ACCESS_TOKEN = "access_token"

        fun createIntent(context: Context): Intent = Intent(context, BaiduOAuthActivity::class.java)
    }
}
