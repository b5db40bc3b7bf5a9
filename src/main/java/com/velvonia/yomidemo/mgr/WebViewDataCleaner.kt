/*
 * Wipes WebView state: the HTTP cache and history via a throwaway WebView, cookies, web storage,
 * and two database files. Each step runs in its own runCatching, so one failure never stops the
 * rest.
 */
package com.velvonia.yomidemo.mgr

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView

object WebViewDataCleaner {
    fun clear(context: Context) {
        // Each step is attempted independently; failures are ignored.
        runCatching {
            val webView = WebView(context)
            // The temporary view only serves as a handle, because clearCache clears the cache
            // shared by all of the app's WebViews.
            webView.clearCache(true)
            webView.clearHistory()
            webView.destroy()
        }
        runCatching { CookieManager.getInstance().removeAllCookies(null) }
        runCatching { CookieManager.getInstance().flush() }
        runCatching { WebStorage.getInstance().deleteAllData() }
        runCatching { context.applicationContext.deleteDatabase("webview.db") }
        runCatching { context.applicationContext.deleteDatabase("webviewCache.db") }
    }
}
