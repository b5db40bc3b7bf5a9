/*
 * Shows a WebView that was loaded earlier and routes every close path to host.closeGame on the
 * main handler. These paths are the bridge callback, window close requests and the forwarder
 * script. The script is evaluated on open and again after each page finish, because a new document
 * drops what evaluateJavascript installed. If pageReady is false, the loading indicator stays
 * until the next page finish.
 */
package com.velvonia.yomidemo.game

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

class PreloadedErrorPageWebView(
    private val host: GameWebViewHost,
    private val webView: WebView,
    private val pageReady: Boolean,
    private val closeBridge: PreloadedErrorPageBridge,
) : GameWebViewLoader {
    override fun open() {
        closeBridge.bindClose {
            host.mainHandler().post {
                host.closeGame()
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCloseWindow(window: WebView?) {
                host.mainHandler().post {
                    host.closeGame()
                }
            }
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                installCloseForwarder(view)
                host.hideLoading()
            }
        }

        webView.visibility = View.VISIBLE
        host.attachWebView(webView)
        installCloseForwarder(webView)
        if (pageReady) {
            host.hideLoading()
        } else {
            host.showLoading("Loading remote game...")
        }
    }

    private fun installCloseForwarder(view: WebView?) {
        view?.evaluateJavascript(ERROR_PAGE_CLOSE_FORWARDER_SCRIPT, null)
    }
}
