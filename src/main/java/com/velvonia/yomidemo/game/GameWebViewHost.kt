/*
 * Declares what a hosting screen supplies to game WebView code. This covers closing, main-thread
 * and IO scheduling, loading and error UI, two game-state notifications, offline package
 * registration returning a string, and creating and attaching the WebView.
 */
package com.velvonia.yomidemo.game

import android.os.Handler
import android.webkit.WebView
import java.io.File
import java.util.concurrent.ExecutorService

interface GameWebViewHost {
    fun closeGame()
    fun mainHandler(): Handler
    fun ioExecutor(): ExecutorService
    fun showLoading(message: String)
    fun hideLoading()
    fun showError(message: String)
    fun onGameInsufficient()
    fun onOfflineFallbackToRemote()
    fun registerOfflinePackageRoot(root: File, debugInfo: OfflinePackageDebugInfo): String
    fun createConfiguredWebView(): WebView
    fun attachWebView(webView: WebView)
}
