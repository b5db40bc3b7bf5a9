/*
 * Groups a preloaded WebView with its readiness flag and close bridge.
 */
package com.velvonia.yomidemo.game

import android.webkit.WebView

class PendingPreloadedPage(
    val webView: WebView,
    val pageReady: Boolean,
    val closeBridge: PreloadedErrorPageBridge,
)
