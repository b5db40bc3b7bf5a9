/*
 * Shows an activity's promotional web page in a WebView, below a header and a thin progress bar.
 * loadPage builds a fresh WebView, arms a 15-second timeout and loads the page. The timeout,
 * main-frame load or HTTP errors, renderer death and creation failures all end in showFailure,
 * which swaps in a retry panel that calls loadPage again. The shared state is the webView field
 * and the loading flag. Callbacks compare their view against webView, so late events from a
 * replaced or destroyed view are ignored. The owner must call dispose to cancel the timeout and
 * destroy the view.
 */
package com.velvonia.yomidemo.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.velvonia.yomidemo.R
import com.velvonia.yomidemo.mgr.ActivityNetworkLog
import com.velvonia.yomidemo.mgr.ActivityPopup

class ActivityPageView(
    context: Context,
    private val activity: ActivityPopup,
    onBack: () -> Unit,
    private val onOpenGame: (String) -> Unit,
) : LinearLayout(context) {
    /**
     * Bound to the main looper, so the timeout runs on the UI thread alongside the WebView
     * callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 100
        progressTintList = ColorStateList.valueOf(ACCENT_COLOR)
    }
    private val body = FrameLayout(context)
    private var webView: WebView? = null
    private var loading = false
    /**
     * This fires only if onPageFinished or dispose has not removed it within PAGE_TIMEOUT_MS.
     */
    private val loadTimeout = Runnable {
        ActivityNetworkLog.webPage(activity.pageUrl, "timeout")
        showFailure()
    }

    init {
        orientation = VERTICAL
        setBackgroundColor(BACKGROUND_COLOR)
        addView(Ui.myPageHeader(context, activity.name, onBack), Ui.matchWidth(Ui.dp(context, 54)))
        addView(progress, Ui.matchWidth(Ui.dp(context, 3)))
        // A zero height with weight 1 lets the page fill whatever remains below the 54dp header
        // and the 3dp bar.
        addView(body, LayoutParams(MATCH_PARENT, 0, 1f))
        loadPage()
    }

    private fun loadPage() {
        // Disposing first cancels any pending timeout and destroys the previous WebView, so a
        // retry never leaves two views or two timers.
        dispose()
        body.removeAllViews()
        loading = true
        progress.progress = 0
        progress.visibility = VISIBLE
        handler.postDelayed(loadTimeout, PAGE_TIMEOUT_MS)
        try {
            val view = WebView(context)
            webView = view
            view.settings.apply {
                javaScriptEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                loadWithOverviewMode = true
                useWideViewPort = true
                // This mode lets an https page load some http content rather than blocking all of
                // it.
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
            view.webViewClient = PromoPageClient()
            view.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(sourceView: WebView, newProgress: Int) {
                    // The identity and loading checks stop a finished page or an old view from
                    // moving the bar.
                    if (webView === sourceView && loading) progress.progress = newProgress
                }
            }
            body.addView(view, Ui.matchFrame())
            ActivityNetworkLog.webPage(activity.pageUrl, "GET")
            view.loadUrl(activity.pageUrl)
        } catch (error: RuntimeException) {
            showFailure()
        }
    }

    private fun showFailure() {
        dispose()
        body.removeAllViews()
        progress.visibility = GONE
        val panel = Ui.vertical(context).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(Ui.text(context, context.getString(R.string.activity_load_failed), 16, Color.WHITE, true))
            addView(Ui.space(context, 12))
            addView(Ui.primaryButton(context, context.getString(R.string.activity_retry)).apply {
                background = Ui.bg(ACCENT_COLOR, Ui.dp(context, 20))
                setOnClickListener { loadPage() }
            }, LayoutParams(Ui.dp(context, 112), Ui.dp(context, 44)))
        }
        body.addView(panel, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
    }

    /**
     * Clearing the field before destroy() means any callback fired during teardown fails the
     * identity checks. Calling dispose twice is harmless because of the early return.
     */
    fun dispose() {
        handler.removeCallbacks(loadTimeout)
        loading = false
        val current = webView ?: return
        webView = null
        body.removeView(current)
        current.destroy()
    }

    private inner class PromoPageClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val requestedUrl = request.url
            // The custom scheme is always consumed here, so the WebView never tries to load it,
            // even when no game is opened.
            if (requestedUrl.scheme == "yomidemo" && requestedUrl.authority == "play-game") {
                // A game opens only from a real tap in the current view's main frame, never from a
                // script or a redirect.
                if (
                    webView === view &&
                    request.isForMainFrame &&
                    request.hasGesture() &&
                    !request.isRedirect
                ) {
                    requestedUrl.getQueryParameter("name")?.trim()?.takeIf { it.isNotEmpty() }
                        ?.let(onOpenGame)
                }
                return true
            }

            val isHttp = requestedUrl.scheme.equals("https", ignoreCase = true) ||
                requestedUrl.scheme.equals("http", ignoreCase = true)
            // Subframes may load http(s) content, but any other scheme is blocked.
            if (!request.isForMainFrame) return !isHttp
            // A non-http(s) main-frame URL is blocked, and so is navigation from a view that is no
            // longer current.
            if (!isHttp || webView !== view) return true

            // Redirects without a gesture during the initial load are followed inside the view and
            // logged.
            if (loading && request.isRedirect && !request.hasGesture()) {
                ActivityNetworkLog.webPage(requestedUrl.toString(), "redirect")
                return false
            }

            val currentUrl = view.url
            if (requestedUrl.fragment != null &&
                requestedUrl.withoutFragment() == currentUrl?.let { Uri.parse(it) }?.withoutFragment()
            ) {
                return false
            }

            // Any other main-frame navigation is blocked in the view; only one the user tapped is
            // handed to an external browser.
            if (request.hasGesture()) {
                try {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, requestedUrl)
                            .addCategory(Intent.CATEGORY_BROWSABLE),
                    )
                } catch (_: ActivityNotFoundException) {
                    // Navigation remains contained even if no external browser is installed.
                }
            }
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            // Finish events are ignored when the URL differs from the one the view now shows, such
            // as an earlier hop of a redirect, or when loading is already over.
            if (webView !== view || !loading || url != view.url) return
            ActivityNetworkLog.webPage(url, "loaded")
            loading = false
            handler.removeCallbacks(loadTimeout)
            progress.visibility = GONE
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            // Failed subresources such as images are ignored; only a failed main document shows
            // the retry panel.
            if (webView === view && request.isForMainFrame) {
                ActivityNetworkLog.webPage(request.url.toString(), "error ${error.errorCode}")
                showFailure()
            }
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse,
        ) {
            if (webView === view && request.isForMainFrame) {
                ActivityNetworkLog.webPage(request.url.toString(), "HTTP ${errorResponse.statusCode}")
                showFailure()
            }
        }

        // Treat renderer death as a page error instead of taking down the whole app.
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // A renderer death from a view that is no longer current is still reported as handled,
            // but the screen is left unchanged.
            if (webView === view) showFailure()
            return true
        }

        private fun Uri.withoutFragment(): Uri = buildUpon().fragment(null).build()
    }

    companion object {
        private const val BACKGROUND_COLOR = 0xFF0D0D1A.toInt()
        const val ACCENT_COLOR = 0xFFFF7A12.toInt()
        private const val PAGE_TIMEOUT_MS = 15_000L
    }
}
