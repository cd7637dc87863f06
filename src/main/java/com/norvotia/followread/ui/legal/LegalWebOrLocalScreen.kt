/*
 * Shows a legal document by loading webUrl into a WebView inside a branded scaffold, and switches
 * to LegalDocScreen with offlineBodyText when the page fails or looks wrong. The WebViewClient
 * callbacks set the remembered fallbackToLocal flag. Changing that flag recomposes the screen, and
 * the early return then replaces the web view with the local screen.
 */
package com.norvotia.followread.ui.legal

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.norvotia.followread.ui.components.BrandedSecondaryTopBar

@Composable
fun LegalWebOrLocalScreen(
    title: String,
    webUrl: String,
    offlineBodyText: String,
    onBack: () -> Unit
) {
    // The flag is remembered without keys, so once it is set it stays true even if webUrl later
    // changes.
    var fallbackToLocal by remember { mutableStateOf(false) }

    if (fallbackToLocal) {
        LegalDocScreen(title = title, content = offlineBodyText, onBack = onBack)
        return
    }

    val expectedPath = remember(webUrl) { Uri.parse(webUrl).path.orEmpty() }

    Scaffold(
        topBar = {
            BrandedSecondaryTopBar(title = title, onBack = onBack)
        }
    ) { padding ->
        val modifier = Modifier
            .fillMaxSize()
            .padding(padding)

        AndroidView(
            modifier = modifier,
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = true
                    settings.setSupportZoom(true)

                    webViewClient = object : WebViewClient() {
                        override fun onReceivedError(
                            view: WebView?,
                            request: WebResourceRequest?,
                            error: WebResourceError?
                        ) {
                            // Only main-frame errors switch to the local copy; failed images or
                            // scripts inside the page are ignored.
                            if (request?.isForMainFrame == true) {
                                fallbackToLocal = true
                            }
                        }

                        override fun onPageFinished(view: WebView?, loadedUrl: String?) {
                            val loadedPath = loadedUrl?.let { runCatching { Uri.parse(it).path.orEmpty() }.getOrDefault("") }.orEmpty()
                            val pageTitle = view?.title.orEmpty()

                            // Show the local copy when the loaded page is not the expected document.
                            val pathMismatch = expectedPath.isNotBlank() && expectedPath != "/" && loadedPath != expectedPath
                            // This catches the site's index page served for an "/app/" document,
                            // detected by a fixed title text, even when the paths match.
                            val defaultIndexTitle = pageTitle.contains("示例应用 | 官方网站") && expectedPath.startsWith("/app/")
                            // For example, expected "/app/terms" with loaded "/" mismatches, while
                            // an expected path of "" or "/" never does.
                            if (pathMismatch || defaultIndexTitle) {
                                fallbackToLocal = true
                            }
                        }
                    }
                    loadUrl(webUrl)
                }
            },
            update = { webView ->
                if (webView.url.isNullOrBlank()) {
                    // The update block runs on recomposition and reloads only while the WebView
                    // has no URL yet, so a page that has already loaded is not restarted.
                    webView.loadUrl(webUrl)
                }
            }
        )
    }
}
