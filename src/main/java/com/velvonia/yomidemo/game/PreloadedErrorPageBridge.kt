/*
 * Holds a replaceable close callback that page JavaScript fires through closeGame. The field is
 * volatile because JavaScript interface calls arrive on a WebView thread.
 */
package com.velvonia.yomidemo.game

import android.webkit.JavascriptInterface

class PreloadedErrorPageBridge {
    @Volatile
    private var closeAction: (() -> Unit)? = null

    fun bindClose(action: () -> Unit) {
        closeAction = action
    }

    fun clear() {
        closeAction = null
    }

    @JavascriptInterface
    fun closeGame() {
        closeAction?.invoke()
    }
}
