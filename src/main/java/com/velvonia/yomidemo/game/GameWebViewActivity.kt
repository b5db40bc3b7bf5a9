package com.velvonia.yomidemo.game

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.velvonia.yomidemo.R
import com.velvonia.yomidemo.mgr.AppConfig
import com.velvonia.yomidemo.mgr.DebugConsoleSettings
import com.velvonia.yomidemo.mgr.EnvironmentPreferences
import com.velvonia.yomidemo.mgr.GameListMgr
import com.velvonia.yomidemo.mgr.NetReqMgr
import com.velvonia.yomidemo.mgr.ProductsMgr
import com.velvonia.yomidemo.mgr.UserInfoMgr
import com.velvonia.yomidemo.ui.AppToast
import com.velvonia.yomidemo.ui.CommonDialog
import com.velvonia.yomidemo.ui.ProductsView
import com.velvonia.yomidemo.ui.PurchaseConfirmDialog
import com.velvonia.yomidemo.ui.Ui

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import okhttp3.OkHttpClient
import okhttp3.Request

import org.torvavik.GameInfo
import org.torvavik.ProductInfo
import org.json.JSONObject
import org.json.JSONTokener

/** Name of the JavaScript bridge exposed to the game WebView. */
internal const val GAME_BRIDGE_NAME = "yomi"

class GameWebViewActivity : AppCompatActivity(), GameWebViewHost {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val offlineFallbackClient = OkHttpClient()

    private val ownedDialogs = LinkedHashSet<android.app.Dialog>()
    private var exitGameDialog: android.app.Dialog? = null

    private var gameName = ""
    private var displayName = ""
    private var language = ""
    private var platAuthCode = ""
    private var platUserId = ""
    private var gameUrl = ""
    private var offlinePackageUrl = ""
    private var preparedAuthResult: AuthRedirectResult? = null
    private var webViewHeightPercent = 100
    private var offMusic = false
    private var pauseWebOnPurchase = false
    private var repeat302 = false
    private var debugConsoleMode = "default"

    private var repeat302TargetUrl: String? = null
    private var repeat302Triggered = false
    private var usesDocumentStartDebugScript = false
    private val bundledErudaScript: String by lazy {
        try {
            assets.open(ERUDA_ASSET_NAME).bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (error: Throwable) {
            Log.e(TAG, "Failed to read bundled Eruda: ${error.message}", error)
            ""
        }
    }

    private lateinit var userInfoMgr: UserInfoMgr
    private lateinit var productsMgr: ProductsMgr

    private lateinit var stage: FrameLayout
    private lateinit var loading: View
    private lateinit var gamePageBackground: ImageView
    private var outsideWebViewExitArea: View? = null
    private var webView: WebView? = null
    private var preloadedErrorPageBridge: PreloadedErrorPageBridge? = null
    private var purchaseOverlay: View? = null
    private var purchaseProductList: LinearLayout? = null
    private var purchaseBalanceText: TextView? = null
    private var webViewPausedByPurchase = false

    private var offlinePackageRoot: File? = null
    private var offlinePackageDebugState: OfflinePackageDebugState? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Ui.enterFullscreen(window)
        super.onCreate(savedInstanceState)
        readExtras()
        if (offlinePackageUrl.isBlank()) OfflinePackageManager.pauseAll() else OfflinePackageManager.resumeAll()
        WebView.setWebContentsDebuggingEnabled(true)
        debugConsoleMode = DebugConsoleSettings.read(this)
        initManagers()
        buildFullscreenPage()
        registerBackConfirm()
        openGame()
        syncProducts()
    }

    override fun onDestroy() {
        dismissOwnedDialogs()
        mainHandler.removeCallbacksAndMessages(null)
        webView?.also { currentWebView ->
            currentWebView.stopLoading()
            currentWebView.removeJavascriptInterface(GAME_BRIDGE_NAME)
            currentWebView.destroy()
        }
        preloadedErrorPageBridge?.clear()
        preloadedErrorPageBridge = null
        ioExecutor.shutdownNow()
        super.onDestroy()
    }

    override fun createConfiguredWebView(): WebView {
        return WebView(this).apply {
            configureGameSettings(this)
            usesDocumentStartDebugScript = installDebugConsoleDocumentStartScript(this)
            webViewClient = gameWebViewClient()
            webChromeClient = closingWebChromeClient()
            addJavascriptInterface(GameBridge(), GAME_BRIDGE_NAME)
            installRepeatTouchSimulation(this)
        }
    }

    private fun closingWebChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onCloseWindow(window: WebView?) {
                closeGame()
            }
        }
    }

    override fun attachWebView(webView: WebView) {
        this.webView = webView
        stage.addView(
            webView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                0,
                Gravity.BOTTOM
            )
        )
        updateGameViewport(stage.height)
        loading.bringToFront()
    }

    private fun updateGameViewport(availableHeight: Int) {
        val currentWebView = webView ?: return
        if (availableHeight <= 0) return

        val webViewHeight = availableHeight * webViewHeightPercent / 100
        val layoutParams = currentWebView.layoutParams
        if (layoutParams.height != webViewHeight) {
            layoutParams.height = webViewHeight
            currentWebView.layoutParams = layoutParams
        }
        val outsideHeight = availableHeight - webViewHeight
        updateGamePageBackground(outsideHeight)
        addOutsideWebViewExitArea(outsideHeight)
    }

    override fun showLoading(message: String) {
        loading.visibility = View.VISIBLE
        loading.findViewWithTag<TextView>(LOADING_TEXT_TAG)?.text = message
    }

    override fun hideLoading() {
        loading.visibility = View.GONE
    }

    override fun showError(message: String) {
        loading.visibility = View.VISIBLE
        loading.findViewWithTag<TextView>(LOADING_TEXT_TAG)?.text = message
    }

    override fun ioExecutor(): ExecutorService = ioExecutor

    override fun mainHandler(): Handler = mainHandler

    override fun registerOfflinePackageRoot(root: File, debugInfo: OfflinePackageDebugInfo): String {
        val canonicalRoot = root.canonicalFile
        val remoteLocation = offlineRemoteLocation(debugInfo.redirectUrl)
        offlinePackageRoot = canonicalRoot
        offlinePackageDebugState = OfflinePackageDebugState(
            root = canonicalRoot,
            info = debugInfo.copy(indexFile = debugInfo.indexFile.canonicalFile),
            remoteLocation = remoteLocation
        )
        return remoteLocation?.baseUrl ?: OFFLINE_PACKAGE_ORIGIN
    }

    override fun onGameInsufficient() {
        showPurchaseOverlay()
    }

    override fun onOfflineFallbackToRemote() {
        OfflinePackageManager.pauseAll()
    }

    override fun closeGame() {
        dismissOwnedDialogs()
        finish()
    }

    private fun registerBackConfirm() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (purchaseOverlay != null) {
                    closePurchaseOverlay(notifyGame = true)
                    return
                }
                showExitGameDialog()
            }
        })
    }

    private fun initManagers() {
        val preferences = EnvironmentPreferences.current(this)
        userInfoMgr = UserInfoMgr(
            preferences,
            ioExecutor,
            mainHandler
        )
        userInfoMgr.restoreSession()
        productsMgr = ProductsMgr(ioExecutor, mainHandler)
    }

    private fun syncProducts() {
        productsMgr.sync(userInfoMgr.accessToken) {
            if (purchaseOverlay != null) refreshPurchaseOverlayContent()
        }
        userInfoMgr.refreshBalance { updatePurchaseBalance() }
    }

    private fun showExitGameDialog() {
        if (isFinishing || isDestroyed) return
        if (exitGameDialog?.isShowing == true) return
        val content = Ui.text(
            context = this,
            value = "Are you sure you want to exit the game?",
            sp = 16,
            color = 0xFFFFFFFF.toInt(), bold = false
        ).apply {
            gravity = Gravity.CENTER
            setPadding(Ui.dp(this@GameWebViewActivity, 8), 0, Ui.dp(this@GameWebViewActivity, 8), 0)
        }
        exitGameDialog = trackDialog(
            CommonDialog.show(
                context = this,
                title = "Exit Game",
                content = content,
                confirmText = "Confirm",
                cancelText = "Cancel",
                onConfirm = {
                    closeGame()
                }
            )
        )
    }

    private fun <T : android.app.Dialog> trackDialog(dialog: T): T {
        ownedDialogs.add(dialog)
        dialog.setOnDismissListener {
            ownedDialogs.remove(dialog)
            if (exitGameDialog === dialog) exitGameDialog = null
        }
        return dialog
    }

    private fun dismissOwnedDialogs() {
        val snapshot = ownedDialogs.toList()
        ownedDialogs.clear()
        exitGameDialog = null
        for (dialog in snapshot) {
            try {
                if (dialog.isShowing) dialog.dismiss()
            } catch (_: Throwable) {
            }
        }
    }

    private fun addOutsideWebViewExitArea(outsideHeight: Int) {
        outsideWebViewExitArea?.also { stage.removeView(it) }
        if (outsideHeight <= 0) {
            outsideWebViewExitArea = null
            return
        }

        val trigger = View(this).apply {
            isClickable = true
            setOnClickListener {
                if (purchaseOverlay == null) showExitGameDialog()
            }
        }
        outsideWebViewExitArea = trigger
        stage.addView(
            trigger,
            stage.indexOfChild(gamePageBackground) + 1,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                outsideHeight,
                Gravity.TOP
            )
        )
    }

    private fun readExtras() {
        intent.extras?.let { extras ->
            gameName = extras.getString(EXTRA_GAME_NAME).orEmpty()
            displayName = extras.getString(EXTRA_DISPLAY_NAME).orEmpty()
            language = extras.getString(EXTRA_LANGUAGE).orEmpty()
            platUserId = extras.getString(EXTRA_PLAT_USER_ID).orEmpty()
            gameUrl = extras.getString(EXTRA_GAME_URL).orEmpty()
            platAuthCode = extras.getString(EXTRA_PLAT_AUTH_CODE).orEmpty()
            preparedAuthResult = extras.getString(EXTRA_AUTH_REDIRECT_DATA)?.let { redirectData ->
                AuthRedirectResult(
                    data = redirectData,
                    redirectUrl = extras.getString(EXTRA_AUTH_REDIRECT_URL).orEmpty()
                )
            }
            offlinePackageUrl = extras.getString(EXTRA_OFFLINE_PACKAGE_URL).orEmpty()
            webViewHeightPercent = extras.getInt(EXTRA_WEB_VIEW_HEIGHT_PERCENT, webViewHeightPercent)
                .coerceIn(50, 100)
            offMusic = extras.getBoolean(EXTRA_OFF_MUSIC, false)
            pauseWebOnPurchase = extras.getBoolean(EXTRA_PAUSE_WEB_ON_PURCHASE, false)
            repeat302 = extras.getBoolean(EXTRA_REPEAT_302, false) && AppConfig.supports302Reload
        }
        if (displayName.isBlank()) {
            displayName = gameName.ifBlank { "Game" }
        }
    }

    private fun buildFullscreenPage() {
        Ui.enterFullscreen(window)
        stage = FrameLayout(this).apply {
            setBackgroundColor(0xFF0B1020.toInt())
        }
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(stage, Ui.matchFrame())
            Ui.reserveTopDisplayCutout(this)
            stage.addOnLayoutChangeListener { _, left, top, right, bottom, _, oldTop, _, oldBottom ->
                val availableHeight = bottom - top
                if (availableHeight != oldBottom - oldTop) {
                    updateGameViewport(availableHeight)
                }
            }
        }
        setContentView(root, Ui.matchFrame())
        gamePageBackground = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageResource(R.drawable.game_page_background)
        }
        stage.addView(gamePageBackground, Ui.matchFrame())
        loading = createLoadingView()
        stage.addView(loading, Ui.matchFrame())
    }

    private fun updateGamePageBackground(backgroundHeight: Int) {
        gamePageBackground.visibility = if (backgroundHeight > 0) View.VISIBLE else View.GONE
        gamePageBackground.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            backgroundHeight,
            Gravity.TOP
        )
    }

    private fun createLoadingView(): View {
        return FrameLayout(this).apply {
            addView(View(this@GameWebViewActivity).apply {
                setBackgroundColor(Color.BLACK)
            }, Ui.matchFrame())
            addView(createLoadingContent(), Ui.matchFrame())
        }
    }

    private fun createLoadingContent(): View {
        return Ui.vertical(this).apply {
            gravity = Gravity.CENTER
            translationY = 120f
            addView(ProgressBar(this@GameWebViewActivity))
            addView(Ui.space(this@GameWebViewActivity, 12))
            addView(Ui.text(
                context = this@GameWebViewActivity,
                value = "Loading game resources...",
                sp = 14,
                color = 0xFFFFFFFF.toInt(), bold = false
            ).apply {
                gravity = Gravity.CENTER
                tag = LOADING_TEXT_TAG
                setPadding(Ui.dp(this@GameWebViewActivity, 24), 0, Ui.dp(this@GameWebViewActivity, 24), 0)
            })
        }
    }

    private fun showPurchaseOverlay() {
        if (purchaseOverlay != null) return
        pauseWebViewForPurchaseIfNeeded()
        val overlay = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            isClickable = true
            isFocusable = true
        }
        purchaseOverlay = overlay
        refreshPurchaseOverlayContent()
        stage.addView(overlay, Ui.matchFrame())
        syncProducts()
    }

    private fun refreshPurchaseOverlayContent() {
        val overlay = purchaseOverlay as? FrameLayout ?: return
        overlay.removeAllViews()
        overlay.addView(createPurchaseProductsView(), Ui.matchFrame())
        purchaseBalanceText = overlay.findViewWithTag(PRODUCTS_BALANCE_VALUE_TAG)
    }

    private fun createPurchaseProductsView(): View {
        val callback = object : ProductsView.Callback {
            override fun onNavigateHome() {
                closePurchaseOverlay(notifyGame = true)
            }

            override fun onBuyProduct(product: ProductInfo) {
                confirmBuyProductFromGame(product)
            }

            override fun onRefreshBalance() {
                userInfoMgr.refreshBalance { result ->
                    updatePurchaseBalance()
                    notifyBalanceUpdated()
                    if (!result.sdkSuccess) showTip(result.message, AppToast.Type.ERROR)
                }
            }

            override fun onCopyUserId() {
                val userId = userInfoMgr.currentTorvavikUserInfo?.sub.orEmpty()
                if (userId.isBlank()) {
                    showTip("User ID is empty", AppToast.Type.ERROR)
                    return
                }
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("", userId))
                showTip("User ID copied", AppToast.Type.SUCCESS)
            }

            override fun onLanguage(language: String) {
                this@GameWebViewActivity.language = language
                EnvironmentPreferences.current(this@GameWebViewActivity)
                    .edit()
                    .putString(KEY_GAME_LAUNCH_LANGUAGE, language)
                    .apply()
            }

            override fun onLogout() {
                val content = Ui.text(
                    context = this@GameWebViewActivity,
                    value = "Your persisted session will be cleared.",
                    sp = 16,
                    color = 0xFFFFFFFF.toInt(), bold = false
                ).apply {
                    gravity = Gravity.CENTER
                    setPadding(Ui.dp(this@GameWebViewActivity, 8), 0, Ui.dp(this@GameWebViewActivity, 8), 0)
                }
                trackDialog(CommonDialog.show(
                    context = this@GameWebViewActivity,
                    title = "Log out",
                    content = content,
                    confirmText = "Log out",
                    cancelText = "Cancel",
                    onConfirm = {
                        userInfoMgr.logout()
                        closeGame()
                    }
                ))
            }
        }
        return ProductsView(this, userInfoMgr, productsMgr, callback).create(
            status = "Game products",
            currentLanguage = language,
        )
    }

    private fun confirmBuyProductFromGame(product: ProductInfo) {
        if (isFinishing || isDestroyed) return
        trackDialog(PurchaseConfirmDialog.show(this, product) {
            buyProductFromGame(product)
        })
    }

    private fun buyProductFromGame(product: ProductInfo) {
        productsMgr.buy(userInfoMgr.accessToken, product) { result ->
            if (!result.sdkSuccess) {
                showTip(result.message, AppToast.Type.ERROR)
            }
            mainHandler.postDelayed({
                userInfoMgr.refreshBalance { refreshResult ->
                    updatePurchaseBalance()
                    notifyBalanceUpdated()
                    if (result.sdkSuccess && refreshResult.sdkSuccess) {
                        showPurchaseSuccessDialog()
                    } else if (!refreshResult.sdkSuccess) {
                        showTip(refreshResult.message, AppToast.Type.ERROR)
                    }
                }
            }, BALANCE_REFRESH_DELAY_MS)
        }
    }

    private fun showPurchaseSuccessDialog() {
        AppToast.show(this, "Purchase successful! Your balance has been refreshed.", type = AppToast.Type.SUCCESS)
    }

    private fun showTip(message: String, type: AppToast.Type = AppToast.Type.INFO) {
        AppToast.show(this, message, type = type)
    }

    private fun updatePurchaseBalance() {
        purchaseBalanceText?.text = userInfoMgr.balance.toString()
    }

    private fun closePurchaseOverlay(notifyGame: Boolean) {
        purchaseOverlay?.also {
            stage.removeView(it)
            purchaseOverlay = null
            purchaseProductList = null
            purchaseBalanceText = null
            resumeWebViewAfterPurchaseIfNeeded()
            if (notifyGame) notifyBalanceUpdated()
        }
    }

    private fun pauseWebViewForPurchaseIfNeeded() {
        if (!pauseWebOnPurchase || webViewPausedByPurchase) return
        webView?.onPause()
        webViewPausedByPurchase = true
    }

    private fun resumeWebViewAfterPurchaseIfNeeded() {
        if (!webViewPausedByPurchase) return
        webView?.onResume()
        webViewPausedByPurchase = false
    }

    private fun notifyBalanceUpdated() {
        webView?.evaluateJavascript(
            "javascript:(function(){try{if(window.onBalanceUpdate){window.onBalanceUpdate(${userInfoMgr.balance});}}catch(e){}})();",
            null
        )
    }

    private fun openGame() {
        showLoading("Preparing game auth...")
        ioExecutor.execute {
            try {
                val currentUser = userInfoMgr.currentTorvavikUserInfo
                val playerName = currentUser?.name?.takeIf { it.isNotBlank() }
                    ?: currentUser?.nickname
                    ?: ""
                if (platAuthCode.isBlank()) {
                    platAuthCode = NetReqMgr.getPlatAuthCode(
                        platUserId = platUserId,
                        nickname = playerName,
                        avatar = currentUser?.avatar.orEmpty()
                    )
                }
                mainHandler.post { openGameAfterAuth() }
            } catch (error: Exception) {
                mainHandler.post {
                    showError("Get game code failed: ${error.message ?: "unknown error"}")
                }
            }
        }
    }

    private fun openGameAfterAuth() {
        val loader = if (offlinePackageUrl.isNotBlank()) {
            OfflinePackageGameWebView(
                context = this,
                host = this,
                gameName = gameName,
                packageUrl = offlinePackageUrl,
                authGameUrl = if (preparedAuthResult == null) withLaunchParams(gameUrl) else buildLaunchUrlFromPreparedAuth(),
                preFetchedAuthResult = preparedAuthResult
            )
        } else {
            val preloadedPage = pendingPreloadedPage
            pendingPreloadedPage = null
            if (preloadedPage != null) {
                preloadedErrorPageBridge = preloadedPage.closeBridge
                PreloadedErrorPageWebView(
                    host = this,
                    webView = preloadedPage.webView,
                    pageReady = preloadedPage.pageReady,
                    closeBridge = preloadedPage.closeBridge
                )
            } else {
                UrlGameWebView(
                    host = this,
                    gameUrl = preparedAuthResult?.redirectUrl.takeUnless { it.isNullOrBlank() } ?: withLaunchParams(gameUrl),
                    repeatInitialRequest = repeat302
                )
            }
        }
        loader.open()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureGameSettings(webView: WebView) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
        }
    }

    // Re-dispatches every short single-finger tap to the WebView once more after a short delay.
    private fun installRepeatTouchSimulation(target: WebView) {
        if (!repeat302) return

        val touchSlop = ViewConfiguration.get(this).scaledTouchSlop.toFloat()
        val touchSlopSquared = touchSlop * touchSlop
        val longPressTimeout = ViewConfiguration.getLongPressTimeout().toLong()
        var dispatchingSimulatedTap = false
        var potentialTapIsActive = false
        var downX = 0f
        var downY = 0f
        var downTime = 0L

        target.setOnTouchListener { _, event ->
            if (!dispatchingSimulatedTap) {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        potentialTapIsActive = event.pointerCount == 1
                        downX = event.x
                        downY = event.y
                        downTime = event.eventTime
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = event.x - downX
                        val dy = event.y - downY
                        if (dx * dx + dy * dy > touchSlopSquared) {
                            potentialTapIsActive = false
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        val wasTap = potentialTapIsActive &&
                            event.pointerCount == 1 &&
                            event.eventTime - downTime <= longPressTimeout
                        potentialTapIsActive = false
                        if (wasTap) {
                            val x = event.x
                            val y = event.y
                            val metaState = event.metaState
                            val source = event.source
                            mainHandler.postDelayed({
                                if (isFinishing || isDestroyed || !target.isAttachedToWindow || webView !== target) {
                                    return@postDelayed
                                }
                                val now = SystemClock.uptimeMillis()
                                val down = MotionEvent.obtain(
                                    now,
                                    now,
                                    MotionEvent.ACTION_DOWN,
                                    x,
                                    y,
                                    metaState
                                ).also { it.source = source }
                                val up = MotionEvent.obtain(
                                    now,
                                    now + REPEAT_TOUCH_UP_DELAY_MS,
                                    MotionEvent.ACTION_UP,
                                    x,
                                    y,
                                    metaState
                                ).also { it.source = source }

                                dispatchingSimulatedTap = true
                                try {
                                    target.dispatchTouchEvent(down)
                                    target.dispatchTouchEvent(up)
                                    Log.d(TAG, "Repeated WebView tap at ($x, $y)")
                                } finally {
                                    dispatchingSimulatedTap = false
                                    down.recycle()
                                    up.recycle()
                                }
                            }, REPEAT_TOUCH_INTERVAL_MS)
                        }
                    }
                    MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
                        potentialTapIsActive = false
                    }
                }
            }
            false
        }
    }

    private fun gameWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (repeat302 && request?.isForMainFrame == true && request.isRedirect && !repeat302Triggered) {
                    repeat302TargetUrl = request.url?.toString()
                    Log.d(TAG, "302 reload target detected: $repeat302TargetUrl")
                }
                return false
            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                val uri = request?.url ?: return null
                return interceptOfflinePackage(uri, request.method, request.requestHeaders)
            }

            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                val uri = url?.let(Uri::parse) ?: return null
                return interceptOfflinePackage(uri, "GET", emptyMap())
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                hideLoading()
                if (!usesDocumentStartDebugScript) {
                    applyDebugConsoleMode(view, openImmediately = false)
                }
                injectZipDebugInfo(view)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (!usesDocumentStartDebugScript) {
                    applyDebugConsoleMode(view, openImmediately = true)
                }
                injectZipDebugInfo(view)
                logNavigatorUserAgent(view)
                hideLoading()
                repeat302AfterFirstPageFinished(view, url)
            }

            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return false
            }
        }
    }

    // Once the redirect target has finished loading for the first time, loads it a few more times.
    private fun repeat302AfterFirstPageFinished(view: WebView?, url: String?) {
        val currentWebView = view ?: return
        val targetUrl = repeat302TargetUrl ?: return
        if (repeat302Triggered || url != targetUrl) return

        repeat302Triggered = true
        repeat(REPEAT_302_EXTRA_LOAD_COUNT) { index ->
            mainHandler.postDelayed({
                if (!isFinishing && !isDestroyed && webView === currentWebView) {
                    Log.d(TAG, "302 reload ${index + 1}/$REPEAT_302_EXTRA_LOAD_COUNT: $targetUrl")
                    currentWebView.loadUrl(targetUrl)
                }
            }, index * REPEAT_302_INTERVAL_MS)
        }
    }

    private fun logNavigatorUserAgent(view: WebView?) {
        val currentWebView = view ?: return
        val script = "(function(){" +
            "var ua=navigator.userAgent;" +
            "console.info('[Yomi UA] ua = '+ua);" +
            "return ua;" +
            "})();"
        currentWebView.evaluateJavascript(script) { result ->
            val userAgent = runCatching {
                JSONTokener(result).nextValue() as? String
            }.getOrNull()
            Log.d(TAG, userAgent.orEmpty())
        }
    }

    private fun injectZipDebugInfo(view: WebView?) {
        val currentWebView = view ?: return
        val state = offlinePackageDebugState ?: return
        val debugInfo = state.info
        val virtualUrl = currentWebView.url.orEmpty()
        val title = "[ZIP] ${displayName.ifBlank { debugInfo.gameName }}"
        val debugInfoJson = JSONObject()
            .put("mode", "zip")
            .put("gameName", debugInfo.gameName)
            .put("displayName", displayName.ifBlank { debugInfo.gameName })
            .put("virtualUrl", virtualUrl)
            .put("zipUrl", debugInfo.packageUrl)
            .put("localRoot", state.root.absolutePath)
            .put("indexFile", debugInfo.indexFile.absolutePath)
            .put("authRequestUrl", debugInfo.authRequestUrl)
            .put("redirectUrl", debugInfo.redirectUrl)
            .put("data", debugInfo.data)
            .toString()
        val script = """
            (function () {
              var info = $debugInfoJson;
              window.__YOMI_ZIP_DEBUG__ = info;
              document.title = ${JSONObject.quote(title)};
              if (window.__yomiZipDebugLoggedUrl !== info.virtualUrl) {
                window.__yomiZipDebugLoggedUrl = info.virtualUrl;
                console.info('[Yomi ZIP Debug]');
                if (console.table) console.table(info); else console.info(info);
              }
            })();
            """.trimIndent()
        currentWebView.evaluateJavascript(script, null)
    }

    @SuppressLint("RequiresFeature")
    private fun installDebugConsoleDocumentStartScript(view: WebView): Boolean {
        if (debugConsoleMode == "default") return false
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return false

        val script = when (debugConsoleMode) {
            "open" -> erudaInjectionScript()
            "close" -> debugConsoleHideScript(includeEruda = true)
            else -> return false
        }

        return try {
            WebViewCompat.addDocumentStartJavaScript(view, script, setOf("*"))
            true
        } catch (error: Throwable) {
            Log.e(TAG, "Failed to install document-start debug console script", error)
            false
        }
    }

    private fun applyDebugConsoleMode(view: WebView?, openImmediately: Boolean) {
        val currentWebView = view ?: return
        when (debugConsoleMode) {
            "close" -> {
                currentWebView.evaluateJavascript(debugConsoleHideScript(includeEruda = true), null)
            }
            "open" -> {
                currentWebView.evaluateJavascript(debugConsoleHideScript(includeEruda = false), null)
                if (openImmediately) {
                    currentWebView.evaluateJavascript(erudaInjectionScript(), null)
                }
            }
        }
    }

    private fun erudaInjectionScript(): String {
        val libraryScript = bundledErudaScript
        if (libraryScript.isBlank()) {
            return debugConsoleHideScript(includeEruda = false)
        }

        return buildString {
            append(debugConsoleHideScript(includeEruda = false))
            append(
                """

                (function () {
                  if (window.__yomiAppErudaScheduled) return;
                  window.__yomiAppErudaScheduled = true;
                  try {
                    if (typeof window.eruda === 'undefined') {
""".trimIndent()
            )
            append('\n')
            append(libraryScript)
            append(
                """

                    }

                    function initializeEruda() {
                      if (window.__yomiAppErudaInitialized) return;
                      if (!document.documentElement) {
                        setTimeout(initializeEruda, 0);
                        return;
                      }
                      if (document.querySelector('#eruda, .eruda-container, .eruda-entry-btn')) {
                        window.__yomiAppErudaInitialized = true;
                        return;
                      }
                      if (window.eruda && typeof window.eruda.init === 'function') {
                        try {
                          window.eruda.init();
                          window.__yomiAppErudaInitialized = true;
                        } catch (error) {
                          if (!document.body) {
                            setTimeout(initializeEruda, 0);
                          } else {
                            window.__yomiAppErudaScheduled = false;
                            console.error('[Yomi] Failed to initialize Eruda', error);
                          }
                        }
                      }
                    }

                    initializeEruda();
                  } catch (error) {
                    window.__yomiAppErudaScheduled = false;
                    console.error('[Yomi] Failed to inject Eruda', error);
                  }
                })();
                """.trimIndent()
            )
        }
    }

    private fun debugConsoleHideScript(includeEruda: Boolean): String {
        val selector = buildString {
            append("#__vconsole, #vconsole, .vc-switch, .vc-mask, .vc-panel")
            if (includeEruda) {
                append(", #eruda, .eruda-container, .eruda-entry-btn")
            }
        }

        val styleId = if (includeEruda) {
            "yomi-hide-debug-console-all"
        } else {
            "yomi-hide-debug-console-vconsole"
        }
        val observerKey = if (includeEruda) {
            "__yomiDebugConsoleObserver_all"
        } else {
            "__yomiDebugConsoleObserver_vconsole"
        }

        return """
            (function () {
              var selector = ${JSONObject.quote(selector)};
              var styleId = '$styleId';
              var observerKey = '$observerKey';

              function hideElements(root) {
                if (!root || !root.querySelectorAll) return;
                if (root.matches && root.matches(selector)) {
                  root.style.setProperty('display', 'none', 'important');
                  root.style.setProperty('visibility', 'hidden', 'important');
                  root.style.setProperty('pointer-events', 'none', 'important');
                }
                root.querySelectorAll(selector).forEach(function (element) {
                  element.style.setProperty('display', 'none', 'important');
                  element.style.setProperty('visibility', 'hidden', 'important');
                  element.style.setProperty('pointer-events', 'none', 'important');
                });
              }

              function install() {
                if (!document.documentElement) {
                  setTimeout(install, 0);
                  return;
                }
                if (!document.getElementById(styleId)) {
                  var style = document.createElement('style');
                  style.id = styleId;
                  style.textContent = selector +
                    ' { display:none !important; visibility:hidden !important; pointer-events:none !important; }';
                  (document.head || document.documentElement).appendChild(style);
                }
                hideElements(document.documentElement);
                if (!window[observerKey]) {
                  window[observerKey] = new MutationObserver(function (mutations) {
                    mutations.forEach(function (mutation) {
                      mutation.addedNodes.forEach(function (node) {
                        if (node.nodeType === 1) hideElements(node);
                      });
                    });
                  });
                  window[observerKey].observe(document.documentElement, { childList: true, subtree: true });
                }
              }

              install();
            })();
            """.trimIndent()
    }

    private fun interceptOfflinePackage(
        uri: Uri,
        requestMethod: String,
        requestHeaders: Map<String, String>
    ): WebResourceResponse? {
        val root = offlinePackageRoot ?: return null
        val state = offlinePackageDebugState ?: return null
        val isLegacyOfflineRequest = uri.scheme.equals("http", ignoreCase = true) &&
            uri.host.equals(OFFLINE_PACKAGE_HOST, ignoreCase = true)
        val location = state.remoteLocation
        val isRemoteOfflineRequest = location?.matches(uri) == true
        if (!isLegacyOfflineRequest && !isRemoteOfflineRequest) return null

        val localResource = resolveOfflineResource(root, uri, state, isLegacyOfflineRequest)
        if (localResource == null) {
            return loadResourceFromPackageOrigin(uri, requestMethod, requestHeaders, state)
        }
        val relativePath = localResource.relativePath
        val file = localResource.file

        val headers = linkedMapOf(
            "Access-Control-Allow-Origin" to (location?.origin?.takeIf { isRemoteOfflineRequest } ?: OFFLINE_PACKAGE_ORIGIN),
            "Access-Control-Allow-Methods" to "GET, OPTIONS",
            "Access-Control-Allow-Headers" to "*",
            "Access-Control-Expose-Headers" to ZIP_DEBUG_HEADER_NAMES,
            "Cache-Control" to "no-store"
        )
        headers["X-Yomi-Resource-Path"] = debugHeaderValue(relativePath)
        headers["X-Yomi-Local-File"] = debugHeaderValue(file.absolutePath.replace(File.separatorChar, '/'))
        headers["X-Yomi-Zip-Source"] = debugHeaderValue(state.info.packageUrl)
        headers[""] = debugHeaderValue(state.info.authRequestUrl)
        headers["X-Yomi-Redirect-Url"] = debugHeaderValue(state.info.redirectUrl)
        val mimeType = mimeTypeFor(file.name)
        val inputStream = FileInputStream(file)
        return WebResourceResponse(mimeType, "UTF-8", 200, "", headers, inputStream)
    }

    // Fetches a resource missing from the local package from the host the package was downloaded from.
    private fun loadResourceFromPackageOrigin(
        originalUri: Uri,
        requestMethod: String,
        requestHeaders: Map<String, String>,
        state: OfflinePackageDebugState
    ): WebResourceResponse? {
        val packageUri = Uri.parse(state.info.packageUrl)
        val scheme = packageUri.scheme?.lowercase(Locale.US) ?: return null
        val authority = packageUri.encodedAuthority?.takeIf { it.isNotBlank() } ?: return null
        if (scheme !in setOf("http", "https")) return null

        val packageOriginUri = Uri.Builder()
            .scheme(scheme)
            .encodedAuthority(authority)
            .encodedPath(originalUri.encodedPath)
            .encodedQuery(originalUri.encodedQuery)
            .build()

        if (
            packageOriginUri.scheme.equals(originalUri.scheme, ignoreCase = true) &&
            packageOriginUri.encodedAuthority.equals(originalUri.encodedAuthority, ignoreCase = true)
        ) return null

        val request = Request.Builder()
            .url(packageOriginUri.toString())
            .apply {
                FALLBACK_REQUEST_HEADERS.forEach { headerName ->
                    requestHeaders[headerName]?.takeIf { it.isNotBlank() }?.let { header(headerName, it) }
                }
                method(
                    if (requestMethod.equals("HEAD", ignoreCase = true)) "HEAD" else "GET",
                    null
                )
            }
            .build()

        return try {
            val response = offlineFallbackClient.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return null
            }

            val body = response.body
            val contentType = body?.contentType()
            val headers = linkedMapOf<String, String>()
            response.headers.names().forEach { name ->
                if (name !in FALLBACK_IGNORED_RESPONSE_HEADERS) {
                    headers[name] = response.headers.values(name).joinToString(", ")
                }
            }
            headers["Access-Control-Allow-Origin"] = state.remoteLocation?.origin ?: "*"
            headers["Access-Control-Allow-Methods"] = "GET, HEAD, OPTIONS"
            headers["Access-Control-Allow-Headers"] = "*"
            headers["Access-Control-Expose-Headers"] = ZIP_DEBUG_HEADER_NAMES
            headers["X-Yomi-Resource-Path"] = debugHeaderValue(originalUri.path.orEmpty())
            headers["X-Yomi-Fallback-Url"] = debugHeaderValue(packageOriginUri.toString())
            headers["X-Yomi-Zip-Source"] = debugHeaderValue(state.info.packageUrl)
            headers[""] = debugHeaderValue(state.info.authRequestUrl)
            headers["X-Yomi-Redirect-Url"] = debugHeaderValue(state.info.redirectUrl)

            val stream = if (body == null) {
                response.close()
                ByteArrayInputStream(ByteArray(0))
            } else {
                val bodyStream = body.byteStream()
                // Closes the HTTP response together with the body stream.
                object : FilterInputStream(bodyStream) {
                    override fun close() {
                        try {
                            super.close()
                        } finally {
                            response.close()
                        }
                    }
                }
            }
            Log.d(TAG, "ZIP resource fallback: $originalUri -> $packageOriginUri")
            WebResourceResponse(
                contentType?.let { "${it.type}/${it.subtype}" } ?: mimeTypeFor(originalUri.path.orEmpty()),
                contentType?.charset()?.name(),
                response.code,
                response.message.takeIf { it.isNotBlank() } ?: "",
                headers,
                stream
            )
        } catch (error: Throwable) {
            Log.w(TAG, "ZIP resource fallback failed: $packageOriginUri, ${error.message}")
            null
        }
    }

    private fun resolveOfflineResource(
        root: File,
        uri: Uri,
        state: OfflinePackageDebugState,
        isLegacyOfflineRequest: Boolean
    ): OfflineLocalResource? {
        val requestPath = uri.path.orEmpty()
        val relativeCandidates = linkedSetOf<String>()
        if (isLegacyOfflineRequest) {
            relativeCandidates.add(requestPath.trimStart(*charArrayOf()).ifBlank { state.info.indexFile.name })
        } else {
            val basePath = state.remoteLocation?.basePath.orEmpty()
            if (requestPath == basePath || requestPath.startsWith("$basePath/")) {
                relativeCandidates.add(
                    requestPath.removePrefix(basePath).trimStart(*charArrayOf()).ifBlank { state.info.indexFile.name }
                )
            }
            relativeCandidates.add(requestPath.trimStart(*charArrayOf()))
        }

        return relativeCandidates.asSequence().mapNotNull { relativePath ->
            val file = runCatching { File(root, relativePath).canonicalFile }.getOrNull() ?: return@mapNotNull null
            // Rejects paths that resolve outside the package root.
            if (file != root && !file.path.startsWith(root.path + File.separator)) return@mapNotNull null
            if (!file.isFile) return@mapNotNull null
            OfflineLocalResource(relativePath, file)
        }.firstOrNull()
    }

    private fun offlineRemoteLocation(redirectUrl: String): OfflineRemoteLocation? {
        val uri = Uri.parse(redirectUrl)
        val scheme = uri.scheme?.lowercase(Locale.US) ?: return null
        val authority = uri.encodedAuthority?.takeIf { it.isNotBlank() } ?: return null
        if (scheme !in setOf("http", "https")) return null

        val basePath = uri.path.orEmpty().substringBeforeLast('/', "").trimEnd(*charArrayOf())
        val encodedBasePath = uri.encodedPath.orEmpty().substringBeforeLast('/', "").trimEnd(*charArrayOf())
        val origin = "$scheme://$authority"
        val baseUrl = Uri.Builder()
            .scheme(scheme)
            .encodedAuthority(authority)
            .encodedPath(encodedBasePath.ifBlank { "/" })
            .build()
            .toString()
            .trimEnd(*charArrayOf())
        return OfflineRemoteLocation(scheme, authority, origin, basePath, baseUrl)
    }

    private fun debugHeaderValue(value: String): String {
        return Uri.encode(value, "")
    }

    private fun mimeTypeFor(name: String): String = when (name.substringAfterLast('.', "").lowercase(Locale.US)) {
        "js", "mjs" -> "application/javascript"
        "css" -> "text/css"
        "gif" -> "image/gif"
        "htm", "html" -> "text/html"
        "ico" -> "image/x-icon"
        "jpg", "jpeg" -> "image/jpeg"
        "json", "map" -> "application/json"
        "mp3" -> "audio/mpeg"
        "mp4" -> "video/mp4"
        "ogg" -> "audio/ogg"
        "otf" -> ""
        "png" -> "image/png"
        "svg" -> "image/svg+xml"
        "ttf" -> ""
        "wav" -> "audio/wav"
        "wasm" -> "application/wasm"
        "webm" -> ""
        "webp" -> ""
        "woff" -> "font/woff"
        "woff2" -> "font/woff2"
        else -> "application/octet-stream"
    }

    private fun withLaunchParams(url: String): String {
        return buildLaunchUrl(url, language, platAuthCode, platUserId, offMusic)
    }

    private fun buildLaunchUrlFromPreparedAuth(): String {
        return buildLaunchUrl(gameUrl, language, platAuthCode, platUserId, offMusic)
    }

    private data class OfflineLocalResource(
        val relativePath: String,
        val file: File
    )

    private data class OfflinePackageDebugState(
        val root: File,
        val info: OfflinePackageDebugInfo,
        val remoteLocation: OfflineRemoteLocation?
    )

    private data class OfflineRemoteLocation(
        val scheme: String,
        val authority: String,
        val origin: String,
        val basePath: String,
        val baseUrl: String
    ) {
        fun matches(uri: Uri): Boolean {
            return uri.scheme.equals(scheme, ignoreCase = true) &&
                uri.encodedAuthority.equals(authority, ignoreCase = true)
        }
    }

    private inner class GameBridge {
        @JavascriptInterface
        fun hideSplash() = runOnUiThread { hideLoading() }

        @JavascriptInterface
        fun resLoadedEvent() = runOnUiThread {
            Log.d(TAG, "resLoadedEvent received")
            if (AppConfig.currentEnv != AppConfig.ENV_DEMO) {
                showTip("resLoadedEvent received")
            }
        }

        @JavascriptInterface
        fun closeGame() = runOnUiThread { this@GameWebViewActivity.closeGame() }

        @JavascriptInterface
        fun insufficient() = runOnUiThread { onGameInsufficient() }
    }

    companion object {
        private const val TAG = "GameWebViewActivity"
        private const val EXTRA_GAME_NAME = "game_name"
        private const val EXTRA_DISPLAY_NAME = "display_name"
        private const val EXTRA_LANGUAGE = "language"
        private const val EXTRA_PLAT_USER_ID = "plat_user_id"
        private const val EXTRA_PLAT_AUTH_CODE = "plat_auth_code"
        private const val EXTRA_AUTH_REDIRECT_DATA = "auth_redirect_data"
        private const val EXTRA_AUTH_REDIRECT_URL = "auth_redirect_url"
        private const val EXTRA_GAME_URL = "game_url"
        private const val EXTRA_OFFLINE_PACKAGE_URL = "offline_package_url"
        private const val EXTRA_WEB_VIEW_HEIGHT_PERCENT = "web_view_height_percent"
        private const val EXTRA_OFF_MUSIC = "off_music"
        private const val EXTRA_PAUSE_WEB_ON_PURCHASE = "pause_web_on_purchase"
        private const val EXTRA_REPEAT_302 = "repeat_302"
        private const val KEY_GAME_LAUNCH_LANGUAGE = "game_launch_language"
        private const val LOADING_TEXT_TAG = "game_loading_text"
        private const val PRODUCTS_BALANCE_VALUE_TAG = "products_balance_value"
        private const val OFFLINE_PACKAGE_HOST = "yomi-offline.local"
        private const val OFFLINE_PACKAGE_ORIGIN = "http://yomi-offline.local"
        private const val ZIP_DEBUG_HEADER_NAMES =
            "X-Yomi-Resource-Path, X-Yomi-Local-File, X-Yomi-Fallback-Url, " +
                "X-Yomi-Zip-Source, X-Yomi-Game-Url, X-Yomi-Redirect-Url"
        private const val BALANCE_REFRESH_DELAY_MS = 500L
        private const val REPEAT_TOUCH_INTERVAL_MS = 60L
        private const val REPEAT_TOUCH_UP_DELAY_MS = 16L
        private const val REPEAT_302_EXTRA_LOAD_COUNT = 4
        private const val REPEAT_302_INTERVAL_MS = 60L
        private const val ERUDA_ASSET_NAME = "eruda.min.js"
        private const val DEFAULT_PLAT_ROOM_ID = "1"

        private val FALLBACK_REQUEST_HEADERS = setOf(
            "Accept",
            "Accept-Language",
            "Range",
            "User-Agent"
        )

        private val FALLBACK_IGNORED_RESPONSE_HEADERS = setOf(
            "Content-Length",
            "Content-Encoding",
            "Transfer-Encoding",
            "Connection"
        )

        private val LAUNCH_PARAM_OVERRIDES = setOf("lang", "platAuthCode", "platUserId", "platRoomId", "offmusic")

        @Volatile
        private var pendingPreloadedPage: PendingPreloadedPage? = null

        fun start(
            activity: Activity,
            game: GameInfo,
            language: String,
            platUserId: String,
            webViewHeightPercent: Int,
            useOfflinePackage: Boolean,
            offMusic: Boolean,
            pauseWebOnPurchase: Boolean,
            repeat302: Boolean,
            preparedAuth: PreparedGameAuth? = null,
            preloadedPage: PendingPreloadedPage? = null
        ) {
            pendingPreloadedPage = preloadedPage
            val intent = Intent(activity, GameWebViewActivity::class.java)
                .putExtra(EXTRA_GAME_NAME, game.name)
                .putExtra(EXTRA_DISPLAY_NAME, GameListMgr.displayName(game))
                .putExtra(EXTRA_LANGUAGE, language)
                .putExtra(EXTRA_PLAT_USER_ID, platUserId)
                .putExtra(EXTRA_PLAT_AUTH_CODE, preparedAuth?.platAuthCode.orEmpty())
                .putExtra(EXTRA_AUTH_REDIRECT_DATA, preparedAuth?.redirectData)
                .putExtra(EXTRA_AUTH_REDIRECT_URL, preparedAuth?.redirectUrl)
                .putExtra(EXTRA_GAME_URL, game.gameUrl)
                .putExtra(EXTRA_OFFLINE_PACKAGE_URL, if (useOfflinePackage) game.offlinePackageUrl.orEmpty() else "")
                .putExtra(EXTRA_WEB_VIEW_HEIGHT_PERCENT, webViewHeightPercent.coerceIn(50, 100))
                .putExtra(EXTRA_OFF_MUSIC, offMusic)
                .putExtra(EXTRA_PAUSE_WEB_ON_PURCHASE, pauseWebOnPurchase)
                .putExtra(EXTRA_REPEAT_302, repeat302)
            activity.startActivity(intent)
            activity.overridePendingTransition(0, 0)
        }

        private fun launchLanguageCode(language: String): String = when (language.trim().lowercase(Locale.US)) {
            "japanese", "\u65e5\u672c\u8a9e", "ja" -> ""
            "chinese", "zh-cn", "\u4e2d\u6587", "zh" -> ""
            "russian", "\u0440\u0443\u0441\u0441\u043a\u0438\u0439", "ru" -> ""
            "portuguese", "portugues", "portugu\u00eas", "pt-br", "ptbr" -> ""
            "vietnamese", "ti\u1ebfng vi\u1ec7t", "tieng viet", "vi" -> ""
            "indonesian", "bahasa indonesia", "indonesia", "idn" -> ""
            "thai", "\u0e44\u0e17\u0e22", "th" -> ""
            "turkish", "t\u00fcrk\u00e7e", "tr", "tur" -> ""
            "arabic", "\u0627\u0644\u0639\u0631\u0628\u064a\u0629", "ar" -> ""
            "bengali", "\u09ac\u09be\u0982\u09b2\u09be", "bangla", "bn" -> ""
            "hindi", "\u0939\u093f\u0928\u094d\u0926\u0940", "hi" -> ""
            "urdu", "\u0627\u0631\u062f\u0648", "ur" -> ""
            else -> ""
        }

        internal fun buildLaunchUrl(
            gameUrl: String,
            language: String,
            platAuthCode: String,
            platUserId: String,
            offMusic: Boolean
        ): String {
            if (!gameUrl.startsWith("http")) return gameUrl
            val source = Uri.parse(gameUrl)
            val builder = source.buildUpon().clearQuery()
            source.queryParameterNames.forEach { name ->
                if (name !in LAUNCH_PARAM_OVERRIDES) {
                    source.getQueryParameters(name).forEach { value ->
                        builder.appendQueryParameter(name, value)
                    }
                }
            }
            builder.appendQueryParameter("lang", launchLanguageCode(language))
            if (platAuthCode.isNotBlank()) builder.appendQueryParameter("platAuthCode", platAuthCode)
            if (platUserId.isNotBlank()) builder.appendQueryParameter("platUserId", platUserId)
            builder.appendQueryParameter("platRoomId", DEFAULT_PLAT_ROOM_ID)
            if (offMusic) builder.appendQueryParameter("offmusic", "true")
            return builder.build().toString()
        }
    }
}
