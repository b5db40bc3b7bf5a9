/*
 * Loads a game directly from its URL in a new host WebView. Before loading, it registers the
 * close-forwarder script to run at the start of every document where supported. A URL that does
 * not start with "http" shows an error instead of loading.
 */
package com.velvonia.yomidemo.game

import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

class UrlGameWebView(
    private val host: GameWebViewHost,
    private val gameUrl: String,
    private val repeatInitialRequest: Boolean,
) : GameWebViewLoader {
    override fun open() {
        val webView = host.createConfiguredWebView()
        installErrorPageCloseForwarderAtDocumentStart(webView)
        host.attachWebView(webView)
        host.showLoading("Loading game resources...")
        if (gameUrl.startsWith("http")) {
            webView.loadUrl(gameUrl)
            // When enabled, the same URL is loaded again 60 ms later on the main handler,
            // restarting navigation.
            if (repeatInitialRequest) {
                host.mainHandler().postDelayed(
                    { webView.loadUrl(gameUrl) },
                    REPEAT_INITIAL_REQUEST_INTERVAL_MS,
                )
            }
        } else {
            host.showError("Game URL is empty")
        }
    }

    private companion object {
        const val REPEAT_INITIAL_REQUEST_INTERVAL_MS = 60L
    }
}

/**
 * Points the page's close hooks, including window.close, at window.yomi.closeGame when that
 * function exists; otherwise they do nothing.
 */
internal const val ERROR_PAGE_CLOSE_FORWARDER_SCRIPT = """(function() {
  var closeNativePage = function() {
    if (window.yomi && typeof window.yomi.closeGame === 'function') {
      window.yomi.closeGame();
    }
  };
  window.velvonia = window.velvonia || {};
  window.velvonia.client = window.velvonia.client || {};
  window.velvonia.client.closeGateWayWeb = closeNativePage;
  window.velvonia.client.closeGatewayWeb = closeNativePage;
  window.close = closeNativePage;
})();"""

/**
 * Returns false when document-start scripts are unsupported or registration throws. The "*" rule
 * applies the script to every origin.
 */
fun installErrorPageCloseForwarderAtDocumentStart(view: WebView): Boolean {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
        return false
    }
    return try {
        WebViewCompat.addDocumentStartJavaScript(
            view,
            ERROR_PAGE_CLOSE_FORWARDER_SCRIPT,
            setOf("*"),
        )
        true
    } catch (_: Throwable) {
        false
    }
}
