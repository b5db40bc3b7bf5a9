/*
 * Runs the app's single window: a login screen, or a shell frame that swaps cached "home",
 * "search" and "products" screens, with activity pages and dialogs layered on top. Login, list
 * syncing, balance, purchases and activity popups go through managers that share one IO thread and
 * the main handler; their results update status fields and cached views. A startup activity poster
 * is fetched once per session and shown only when every readiness check passes, such as the update
 * check having finished, the window being focused and the home screen showing. Games start in
 * GameWebViewActivity; in the demo environment, auth is prepared on the IO thread first, and the
 * remote error page is preloaded off-screen for a failed redirect. An expired login logs the user
 * out and counts down to the login screen.
 */
package com.velvonia.yomidemo

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import com.velvonia.yomidemo.game.GAME_BRIDGE_NAME
import com.velvonia.yomidemo.game.GameWebViewActivity
import com.velvonia.yomidemo.game.OfflinePackageGameWebView
import com.velvonia.yomidemo.game.OfflinePackageManager
import com.velvonia.yomidemo.game.PendingPreloadedPage
import com.velvonia.yomidemo.game.PreloadedErrorPageBridge
import com.velvonia.yomidemo.game.PreparedGameAuth
import com.velvonia.yomidemo.game.installErrorPageCloseForwarderAtDocumentStart
import com.velvonia.yomidemo.mgr.ActivityPopup
import com.velvonia.yomidemo.mgr.ActivityPopupApi
import com.velvonia.yomidemo.mgr.AppConfig
import com.velvonia.yomidemo.mgr.AutoUpdateManager
import com.velvonia.yomidemo.mgr.EnvironmentPreferences
import com.velvonia.yomidemo.mgr.GameListMgr
import com.velvonia.yomidemo.mgr.MediaCache
import com.velvonia.yomidemo.mgr.NetReqMgr
import com.velvonia.yomidemo.mgr.ProductsMgr
import com.velvonia.yomidemo.mgr.UserInfoMgr
import com.velvonia.yomidemo.mgr.VideoPlaybackCache
import com.velvonia.yomidemo.mgr.WebViewDataCleaner
import com.velvonia.yomidemo.ui.ActivityPageView
import com.velvonia.yomidemo.ui.ActivityPopupDialog
import com.velvonia.yomidemo.ui.AppToast
import com.velvonia.yomidemo.ui.CommonDialog
import com.velvonia.yomidemo.ui.DemoGameLaunchDialog
import com.velvonia.yomidemo.ui.DemoProductsView
import com.velvonia.yomidemo.ui.GameLaunchDialog
import com.velvonia.yomidemo.ui.LoginView
import com.velvonia.yomidemo.ui.MainView
import com.velvonia.yomidemo.ui.ProductsView
import com.velvonia.yomidemo.ui.PurchaseConfirmDialog
import com.velvonia.yomidemo.ui.Ui

import java.util.concurrent.Executors
import java.util.concurrent.Future

import okhttp3.Call

import org.torvavik.GameInfo
import org.torvavik.ProductInfo

/**
 * Acts as the callback target for the login, main and products views, so every user action on
 * those screens comes back into this class.
 */
class MainActivity : AppCompatActivity(), LoginView.Callback, MainView.Callback, ProductsView.Callback {
    /**
     * Background results are posted through this handler so UI and state fields are only touched
     * on the main thread; the auth-expiry countdown also ticks on it.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One thread, so manager IO, demo auth preparation and cache clearing run one after another in
     * submission order; shutdownNow in onDestroy drops queued work.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    /**
     * Kept apart from ioExecutor so update work never waits behind list, balance or cache tasks.
     */
    private val updateExecutor = Executors.newSingleThreadExecutor()

    private lateinit var root: FrameLayout
    private lateinit var autoUpdateManager: AutoUpdateManager
    private lateinit var userInfoMgr: UserInfoMgr
    private lateinit var gameListMgr: GameListMgr
    private lateinit var productsMgr: ProductsMgr
    /**
     * One of "login", "home", "search" or "products"; it drives back handling, banner playback and
     * whether popups and product-activity results are applied.
     */
    private var currentScreen = "home"
    private var currentLanguage = "English"
    /**
     * Passed into the home view when it is built, so a new value only shows in views created after
     * it changes.
     */
    private var gameStatus = "Offline game list"
    /**
     * Passed into the products view when it is built; a sync result rebuilds the products screen
     * if it is showing.
     */
    private var productStatus = "Offline product list"

    /**
     * Null until ensureShell builds it, and again after resetShellCache, so the next showShell
     * replaces whatever root holds.
     */
    private var shellContent: FrameLayout? = null
    /**
     * Screen views keyed by screen name and reused on later visits; they are rebuilt only on
     * forceRefresh or after the cache is cleared.
     */
    private val screenCache = mutableMapOf<String, View>()
    /**
     * Kept so banner playback can be switched on and off and its videos released when the home
     * view is dropped.
     */
    private var homeView: MainView? = null
    /**
     * Set when the products screen is built, so setMyActivity can update the entry on a view that
     * already exists.
     */
    private var myActivityEntry: DemoProductsView.ActivityEntry? = null
    private var activityPopupDialog: ComponentDialog? = null
    private var activityPage: ActivityPageView? = null
    /**
     * Saved in instance state so a recreated activity does not fetch the startup popup again; it
     * is reset only when authentication expires.
     */
    private var startupActivityChecked = false
    /**
     * Set once by the startup update check; the poster waits for it so the popup does not show
     * alongside the update dialog.
     */
    private var startupUpdateCheckFinished = false
    private var activityResumed = false
    private var gameLaunchDialogOpen = false
    private var openingGame = false
    internal var authenticationErrorCountdown: Runnable? = null
    private var authenticationErrorDialog: AlertDialog? = null
    /**
     * The popup and its decoded poster are held here from download until every readiness check
     * allows showing them; onStop discards them.
     */
    private var startupActivityPoster: Pair<ActivityPopup, Bitmap>? = null
    private var startupActivityRequest: Call? = null
    private var myActivity: ActivityPopup? = null
    private var myActivityRequest: Call? = null
    /**
     * IDs of activities opened in this session, so a later fetch that still reports one as unread
     * is shown as read.
     */
    private val openedActivityIds = mutableSetOf<Long>()
    private var hiddenErrorPageWebView: WebView? = null
    private var hiddenErrorPageBridge: PreloadedErrorPageBridge? = null
    /**
     * Set by the hidden WebView's onPageFinished, then passed along with the page so the receiver
     * knows whether loading has finished.
     */
    private var hiddenErrorPageReady = false
    /**
     * One-shot flag set when a game is launched, so the balance is fetched again when the user
     * returns.
     */
    private var refreshBalanceOnResume = false

    override fun onCreate(savedInstanceState: Bundle?) {
        Ui.enterFullscreen(window)
        super.onCreate(savedInstanceState)
        // A missing bundle or key means a fresh start, so the startup popup may be checked once.
        startupActivityChecked = savedInstanceState?.getBoolean(KEY_STARTUP_ACTIVITY_CHECKED) ?: false
        val preferences = EnvironmentPreferences.current(this)
        // Falls back to the "English" default when the preference is absent or null.
        currentLanguage = preferences.getString(KEY_APP_LANGUAGE, currentLanguage) ?: currentLanguage
        // The managers share the single IO thread and the main handler, so their requests are
        // serialized and their results arrive on the main thread.
        userInfoMgr = UserInfoMgr(preferences, ioExecutor, mainHandler)
        gameListMgr = GameListMgr(this, ioExecutor, mainHandler)
        productsMgr = ProductsMgr(ioExecutor, mainHandler)
        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        Ui.reserveTopDisplayCutout(root)
        setContentView(root)
        Ui.enterFullscreen(window)
        registerBackConfirm()

        autoUpdateManager = AutoUpdateManager(this, updateExecutor, mainHandler) { message ->
            toast(message)
        }
        // Must run before isLoggedIn so a persisted session goes straight to the home shell
        // instead of the login screen.
        userInfoMgr.restoreSession()
        if (userInfoMgr.isLoggedIn()) {
            showShell("home")
            syncSdkLists(false)
            refreshBalance()
        } else {
            showLogin()
        }
        // The poster cannot show until this callback sets the flag; the immediate retry covers a
        // poster that finished downloading during the update check.
        autoUpdateManager.checkOnStartup {
            startupUpdateCheckFinished = true
            showStartupActivityIfReady()
        }
    }

    override fun onResume() {
        super.onResume()
        activityResumed = true
        // Coming back from the game activity ends the "opening" state that blocked dialogs, popups
        // and banner playback.
        openingGame = false
        Ui.enterFullscreen(window)
        resumeOfflinePackageDownloads()
        // Downloads resume first; the pending install is retried each time the activity returns to
        // the foreground.
        if (::autoUpdateManager.isInitialized) autoUpdateManager.resumePendingInstall()
        updateHomeBannerPlayback()
        showStartupActivityIfReady()
        // Cleared before refreshing so only the first resume after a game launch triggers the
        // fetch.
        if (refreshBalanceOnResume) {
            refreshBalanceOnResume = false
            if (userInfoMgr.isLoggedIn()) refreshBalance()
        }
    }

    override fun onPause() {
        activityResumed = false
        updateHomeBannerPlayback()
        super.onPause()
    }

    override fun onStop() {
        // Cancels the poster fetch and drops any poster not yet shown; since
        // startupActivityChecked stays true, that popup is not fetched again this session.
        cancelStartupActivity()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(KEY_STARTUP_ACTIVITY_CHECKED, startupActivityChecked)
        super.onSaveInstanceState(outState)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Posted rather than called, so the hasWindowFocus check inside runs after this focus
        // callback has returned.
        if (hasFocus) mainHandler.post { showStartupActivityIfReady() }
    }

    override fun onDestroy() {
        // Teardown order: popup session and auth dialog first, then views and WebViews, then the
        // executors, so no later callback finds released UI.
        clearActivityPopupSession()
        authenticationErrorCountdown?.let { mainHandler.removeCallbacks(it) }
        authenticationErrorCountdown = null
        authenticationErrorDialog?.dismiss()
        authenticationErrorDialog = null
        releaseHomeView()
        destroyHiddenErrorPage()
        if (::autoUpdateManager.isInitialized) autoUpdateManager.destroy()
        gameListMgr.resetPagination()
        ioExecutor.shutdownNow()
        updateExecutor.shutdownNow()
        super.onDestroy()
    }

    private fun registerBackConfirm() {
        // Back priority: an open activity page closes first, search and products return home, and
        // only home or login asks before finishing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (activityPage != null) {
                    closeActivityPage()
                    return
                }
                if (currentScreen == "search" || currentScreen == "products") {
                    navigateHomeAndRefreshBalance()
                    return
                }
                val content = Ui.text(
                    this@MainActivity,
                    "Are you sure you want to exit the game?",
                    16,
                    Color.WHITE,
                    false,
                ).apply {
                    gravity = Gravity.CENTER
                    setPadding(Ui.dp(this@MainActivity, 8), 0, Ui.dp(this@MainActivity, 8), 0)
                }
                CommonDialog.show(
                    context = this@MainActivity,
                    title = "Exit Game",
                    content = content,
                    confirmText = "Confirm",
                    cancelText = "Cancel",
                    onConfirm = { finish() },
                )
            }
        })
    }

    /**
     * Tears down popup state, pauses offline downloads and replaces everything under root with the
     * login view; resetShellCache makes the next showShell build a new shell.
     */
    fun showLogin() {
        clearActivityPopupSession()
        gameListMgr.resetPagination()
        OfflinePackageManager.pauseAll()
        currentScreen = "login"
        root.removeAllViews()
        resetShellCache()
        root.addView(LoginView(this, this).create(), Ui.matchFrame())
    }

    /**
     * Shows a cached or new screen inside the shell; forceRefresh throws away the cached view
     * first so it is rebuilt from current state.
     */
    private fun showShell(target: String, forceRefresh: Boolean = false) {
        // Worked out before currentScreen is overwritten. Going home to products gives true and
        // fetches the product activity; products to products, as after a sync, gives false and
        // fetches nothing.
        val justOpenedProducts = target == "products" && currentScreen != "products"
        // Leaving home cancels the pending poster, because the popup may only appear on the home
        // screen.
        if (target != "home") cancelStartupActivity()
        // The product activity request only matters on the products screen, so any other target
        // cancels it.
        if (target != "products") {
            myActivityRequest?.cancel()
            myActivityRequest = null
        }
        currentScreen = target
        val shell = ensureShell()
        if (forceRefresh) {
            // The banner videos of the old home view are released before homeView is replaced by
            // the rebuild.
            if (target == "home") releaseHomeView()
            screenCache.remove(target)?.let { (it.parent as? ViewGroup)?.removeView(it) }
        }
        val view = screenCache.getOrPut(target) { createScreenView(target) }
        shell.removeAllViews()
        (view.parent as? ViewGroup)?.removeView(view)
        shell.addView(view, Ui.matchFrame())
        updateHomeBannerPlayback()
        // Each visit to home asks for the startup popup, but the call returns at once after the
        // first check in a session.
        if (target == "home") checkStartupActivity()
        // A rebuilt products view shows the myActivity value it was given; a new fetch happens
        // only on arrival from another screen.
        if (justOpenedProducts) refreshMyActivity()
    }

    private fun ensureShell(): FrameLayout {
        // Built lazily; the first build clears root, which removes the login view.
        shellContent?.let { return it }
        root.removeAllViews()
        val shell = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        root.addView(shell, Ui.matchFrame())
        shellContent = shell
        return shell
    }

    /**
     * Any key other than "search" or "products" builds the home view, which is also recorded in
     * homeView.
     */
    private fun createScreenView(target: String): View = when (target) {
        "search" -> MainView(this, userInfoMgr, gameListMgr, this).createSearch()
        "products" -> ProductsView(this, userInfoMgr, productsMgr, this).create(
            status = productStatus,
            currentLanguage = currentLanguage,
            activityEntry = DemoProductsView.ActivityEntry(this) { openActivityFromMy(it) }
                .also {
                    // The new entry shows the activity already known, then stays linked in
                    // myActivityEntry so later fetches can update it.
                    it.show(myActivity)
                    myActivityEntry = it
                },
        )
        else -> {
            MainView(this, userInfoMgr, gameListMgr, this).also { homeView = it }.createHome(gameStatus)
        }
    }

    private fun resetShellCache() {
        // Called on login, logout and auth expiry so no view built for the previous user is
        // reused.
        releaseHomeView()
        myActivityEntry = null
        shellContent = null
        screenCache.clear()
    }

    /**
     * A blank token counts as no token. Callbacks compare it with the token they captured to
     * ignore results that arrive after a logout or a login as someone else.
     */
    private fun activityPopupToken(): String? = userInfoMgr.accessToken?.takeIf { it.isNotBlank() }

    /**
     * Two-step fetch: the current popup, then its poster image. The flag is set before the
     * request, so a failed or empty fetch is not retried this session.
     */
    private fun checkStartupActivity() {
        if (startupActivityChecked) return
        val token = activityPopupToken() ?: return
        startupActivityChecked = true
        startupActivityRequest = ActivityPopupApi.getCurrent(token) { activityPopup ->
            startupActivityRequest = null
            // Stops on no popup, a dismissed popup or a token that changed while the request ran.
            if (activityPopup == null || activityPopup.dismissed || activityPopupToken() != token) return@getCurrent
            startupActivityRequest = ActivityPopupApi.loadPoster(activityPopup.imageUrl) { poster ->
                startupActivityRequest = null
                // A failed poster download is dropped without a retry; a successful one is stored
                // and shown when the checks allow it.
                if (poster != null && activityPopupToken() == token) {
                    startupActivityPoster = activityPopup to poster
                    showStartupActivityIfReady()
                }
            }
        }
    }

    private fun showStartupActivityIfReady() {
        val (activityPopup, poster) = startupActivityPoster ?: return
        val token = activityPopupToken() ?: return
        // Every check must hold, for example no update dialog, a resumed and focused window, the
        // home screen, and no game dialog or launch in progress.
        if (!startupUpdateCheckFinished || autoUpdateManager.isUpdateDialogShowing() || !activityResumed ||
            !hasWindowFocus() || isFinishing || isDestroyed || currentScreen != "home" ||
            gameLaunchDialogOpen || openingGame
        ) return
        // Cleared before showing so the same poster can only be displayed once.
        startupActivityPoster = null
        activityPopupDialog = ActivityPopupDialog.show(this, root, poster, activityPopup.name) { activityPressed, always ->
            activityPopupDialog = null
            // The choice is saved only if the session that fetched the popup is still logged in.
            if (activityPopupToken() == token) {
                ActivityPopupApi.saveState(token, activityPopup.id, activityPressed, always)
                if (activityPressed) openActivityPage(activityPopup)
            }
            // The dialog reference was cleared above, so banner playback may resume; the call
            // after show pauses it while the dialog is up.
            updateHomeBannerPlayback()
        }
        updateHomeBannerPlayback()
    }

    private fun cancelStartupActivity() {
        startupActivityRequest?.cancel()
        startupActivityRequest = null
        startupActivityPoster = null
    }

    /**
     * The old entry is cleared before fetching, so an outdated activity is never shown while the
     * request runs.
     */
    private fun refreshMyActivity() {
        myActivityRequest?.cancel()
        myActivityRequest = null
        setMyActivity(null)
        val token = activityPopupToken() ?: return
        myActivityRequest = ActivityPopupApi.getCurrent(token) { activityPopup ->
            myActivityRequest = null
            if (currentScreen == "products" && activityPopupToken() == token) {
                // Ended activities are hidden. One the server reports unread but that was opened
                // this session is shown as read.
                setMyActivity(activityPopup?.takeIf { !it.hasEnded() }?.let {
                    it.copy(read = it.read || it.id in openedActivityIds)
                })
            }
        }
    }

    private fun setMyActivity(activityPopup: ActivityPopup?) {
        myActivity = activityPopup
        myActivityEntry?.show(activityPopup)
    }

    fun openActivityFromMy(activityPopup: ActivityPopup) {
        val token = activityPopupToken() ?: return
        // Ignored while a page is already open or when the tap no longer comes from the products
        // screen.
        if (activityPage != null || currentScreen != "products") return
        // An activity that ended after being fetched shows a toast, and the refetch removes it
        // from the entry.
        if (activityPopup.hasEnded()) {
            toast(getString(R.string.activity_ended))
            refreshMyActivity()
            return
        }
        // Records the press without the "always" choice, marks the entry read locally and opens
        // the page.
        ActivityPopupApi.saveState(token, activityPopup.id, true, false)
        setMyActivity(activityPopup.copy(read = true))
        openActivityPage(activityPopup)
    }

    private fun openActivityPage(activityPopup: ActivityPopup) {
        openedActivityIds.add(activityPopup.id)
        val page = ActivityPageView(
            context = this,
            activity = activityPopup,
            onBack = { closeActivityPage() },
            onOpenGame = { gameName -> openGameFromActivityPage(gameName) },
        )
        // INVISIBLE hides the shell but keeps its layout. A non-null activityPage also makes back
        // close the page and pauses the banner.
        shellContent?.visibility = View.INVISIBLE
        root.addView(page, Ui.matchFrame())
        activityPage = page
        updateHomeBannerPlayback()
    }

    /**
     * Launches a game named on an activity page. It does nothing unless the page is open, the user
     * is logged in and no other launch is under way.
     */
    fun openGameFromActivityPage(gameName: String) {
        if (activityPage == null || !activityResumed || !userInfoMgr.isLoggedIn() || isFinishing || isDestroyed ||
            gameLaunchDialogOpen || openingGame
        ) {
            return
        }
        val game = gameListMgr.findPublishedGameForLaunch(gameName)
        if (game == null) {
            toast(getString(R.string.activity_game_unavailable), AppToast.Type.ERROR)
            return
        }
        // Offline mode is chosen only when the game has a package URL and the package is ready, so
        // prepareAndOpenGame's readiness check passes.
        val offlineReady = game.offlinePackageUrl.orEmpty().isNotBlank() && OfflinePackageManager.status(
            this,
            game.name,
            game.offlinePackageUrl.orEmpty(),
        ).isReady
        // Fixed settings: 70 percent WebView height, music on, no repeated 302 handling, and
        // pausing on purchase only in the demo environment.
        prepareAndOpenGame(
            game = game,
            webViewHeightPercent = 70,
            launchLanguage = currentLanguage,
            useOfflinePackage = offlineReady,
            offMusic = false,
            pauseWebOnPurchase = AppConfig.currentEnv == AppConfig.ENV_DEMO,
            repeat302 = false,
        )
    }

    fun closeActivityPage() {
        removeActivityPage()
        // The page may have changed the activity's read state, so the entry is fetched again while
        // on products.
        if (currentScreen == "products") refreshMyActivity()
        updateHomeBannerPlayback()
    }

    private fun removeActivityPage() {
        // The field is cleared before disposing, so a second call finds nothing and returns.
        val page = activityPage ?: return
        activityPage = null
        page.dispose()
        root.removeView(page)
        shellContent?.visibility = View.VISIBLE
    }

    /**
     * Cancels both popup requests, closes the popup dialog and any open page, and forgets which
     * activities were opened.
     */
    private fun clearActivityPopupSession() {
        cancelStartupActivity()
        activityPopupDialog?.dismiss()
        activityPopupDialog = null
        myActivityRequest?.cancel()
        myActivityRequest = null
        openedActivityIds.clear()
        setMyActivity(null)
        removeActivityPage()
    }

    override fun onLogin(username: String, password: String, unlock: Runnable) {
        try {
            // Only a masked account and the password length are logged.
            Log.d(TAG, "onLogin received, username=${maskAccount(username)}, passwordLength=${password.length}")
            userInfoMgr.login(username, password) { result ->
                unlock.run()
                Log.d(
                    TAG,
                    "onLogin result, sdkSuccess=${result.sdkSuccess}, hasSession=${result.session != null}, message=${result.message}",
                )
                // No session means failure: an auth error goes through the expiry flow, and
                // anything else is shown as a toast.
                if (result.session == null) {
                    if (result.authenticationErrorMessage != null) showAuthenticationExpired()
                    else toast(result.message, AppToast.Type.ERROR)
                    return@login
                }
                // The account is saved only after a successful login, so a failed attempt does not
                // change the remembered account.
                EnvironmentPreferences.current(this)
                    .edit()
                    .putString(LoginView.KEY_LAST_LOGIN_ACCOUNT, username)
                    .apply()
                toast(if (result.sdkSuccess) "Login successful / SDK synced" else "Login successful / Offline fallback", AppToast.Type.SUCCESS)
                gameStatus = result.message
                productStatus = result.message
                // The shell is reset and home forced so no screen built before login is reused.
                resetShellCache()
                showShell("home", forceRefresh = true)
                syncSdkLists(false)
                refreshBalance()
            }
        } catch (exception: Exception) {
            Log.e(TAG, "onLogin failed before async login: ${exception.message}", exception)
            unlock.run()
            toast(exception.message ?: "Login failed", AppToast.Type.ERROR)
        }
    }

    private fun syncSdkLists(showStatusToast: Boolean) {
        val accessToken = userInfoMgr.accessToken
        // Set first so any screen built during the sync shows the syncing text.
        gameStatus = "Syncing game list..."
        productStatus = "Syncing product list..."
        gameListMgr.sync(accessToken) { result ->
            gameStatus = result.message
            // An auth error ends the game-list handling and starts the expiry flow.
            if (result.authenticationErrorMessage != null) {
                showAuthenticationExpired()
            } else {
                resumeOfflinePackageDownloads()
                if (showStatusToast) {
                    toast(
                        if (result.sdkSuccess) "Game list synced" else "Game list fallback",
                        if (result.sdkSuccess) AppToast.Type.SUCCESS else AppToast.Type.ERROR,
                    )
                }
                // Cached game lists are refreshed only after a successful sync; a fallback leaves
                // them unchanged.
                if (result.sdkSuccess) refreshGameLists()
            }
        }
        productsMgr.sync(accessToken) { result ->
            productStatus = result.message
            if (showStatusToast) {
                toast(
                    if (result.sdkSuccess) "Product list synced" else "Product list fallback",
                    if (result.sdkSuccess) AppToast.Type.SUCCESS else AppToast.Type.ERROR,
                )
            }
            // The products screen is rebuilt on success and on fallback, so it shows the new list
            // and status.
            if (currentScreen == "products") showShell("products", forceRefresh = true)
        }
    }

    override fun onLoadMoreGames() {
        if (isFinishing || isDestroyed) return
        // Without a non-blank token nothing is requested.
        val accessToken = userInfoMgr.accessToken?.takeIf { it.isNotBlank() } ?: return
        gameListMgr.loadMore(accessToken) { result ->
            when {
                result.authenticationErrorMessage != null -> showAuthenticationExpired()
                result.sdkSuccess -> refreshGameLists()
                else -> {
                    Log.w(TAG, result.message)
                    toast("Could not load more games. Scroll down to retry.", AppToast.Type.ERROR)
                }
            }
        }
    }

    /**
     * Passes whatever view is cached under each key, which is null for a screen not built yet.
     */
    private fun refreshGameLists() {
        MainView.refreshGameList(screenCache["home"])
        MainView.refreshGameList(screenCache["search"])
    }

    override fun onOpenGame(game: GameInfo) {
        showGameLaunchDialog(game)
    }

    private fun showGameLaunchDialog(game: GameInfo) {
        // Only one launch dialog or launch may be active; a second tap is ignored.
        if (gameLaunchDialogOpen || openingGame) return
        gameLaunchDialogOpen = true
        updateHomeBannerPlayback()
        if (AppConfig.currentEnv == AppConfig.ENV_DEMO) {
            // Declared before show so its callbacks can read the session and the running auth task
            // later.
            var session: DemoGameLaunchDialog.Session? = null
            var authFuture: Future<*>? = null
            session = DemoGameLaunchDialog.show(
                activity = this,
                mainHandler = mainHandler,
                game = game,
                currentLanguage = currentLanguage,
                onStartGame = { heightPercent, language, useOfflinePackage, offMusic, pauseWebOnPurchase, preparedAuth ->
                    authFuture = null
                    prepareAndOpenGame(game, heightPercent, language, useOfflinePackage, offMusic, pauseWebOnPurchase, false, preparedAuth)
                },
                onPrepareAuth = { onSuccess, onError ->
                    authFuture = prepareDemoGameAuth(
                        game = game,
                        launchLanguage = currentLanguage,
                        onSuccess = onSuccess,
                        onFailure = { authError ->
                            onError(authError)
                            prepareHiddenErrorPage(authError)
                        },
                    )
                },
                onAuthFailure = { authError ->
                    if (session?.isShowing() != true) return@show
                    if (authError.stage == DemoGameLaunchDialog.AuthStage.REDIRECT) {
                        // The page must be taken before dismissing, because the dismiss callback
                        // destroys any hidden page still held in the fields.
                        val preloadedPage = takeHiddenErrorPage()
                        session?.dismiss()
                        openRemoteFailurePage(game, authError, preloadedPage)
                        return@show
                    }
                    val content = Ui.text(
                        this@MainActivity,
                        "Failed to get game code.\n${simplifyGameAuthError(authError.message)}",
                        16,
                        Color.WHITE,
                        false,
                    ).apply {
                        gravity = Gravity.CENTER
                        setPadding(Ui.dp(this@MainActivity, 8), 0, Ui.dp(this@MainActivity, 8), 0)
                    }
                    CommonDialog.show(
                        context = this@MainActivity,
                        title = "Game Start Failed",
                        content = content,
                        confirmText = "OK",
                        onConfirm = { session?.dismiss() },
                    )
                },
                onDismiss = {
                    authFuture?.cancel(true)
                    authFuture = null
                    destroyHiddenErrorPage()
                    onGameLaunchDialogDismissed()
                },
            )
            // Demo launches end here; other environments use the regular dialog below.
            return
        }
        // The regular dialog can change the launch language, and the products view is rebuilt to
        // match.
        GameLaunchDialog.show(
            activity = this,
            mainHandler = mainHandler,
            game = game,
            currentLanguage = currentLanguage,
            onLanguageChanged = { onLaunchLanguageChanged(it) },
            onStartGame = { heightPercent, language, useOfflinePackage, offMusic, pauseWebOnPurchase, repeat302 ->
                prepareAndOpenGame(
                    game = game,
                    webViewHeightPercent = heightPercent,
                    launchLanguage = language,
                    useOfflinePackage = useOfflinePackage,
                    offMusic = offMusic,
                    pauseWebOnPurchase = pauseWebOnPurchase,
                    repeat302 = repeat302,
                )
            },
            onDismiss = { onGameLaunchDialogDismissed() },
        )
    }

    /**
     * Downloads may have been paused for an online launch, so they resume; fullscreen is applied
     * again after the dialog.
     */
    fun onGameLaunchDialogDismissed() {
        gameLaunchDialogOpen = false
        resumeOfflinePackageDownloads()
        updateHomeBannerPlayback()
        Ui.enterFullscreen(window)
    }

    private fun updateHomeBannerPlayback() {
        // Banner video plays only when all six hold, for example resumed, on home, with no dialog,
        // page or launch covering it.
        val visible = activityResumed &&
            currentScreen == "home" &&
            !gameLaunchDialogOpen &&
            !openingGame &&
            activityPopupDialog == null &&
            activityPage == null
        homeView?.setHomeBannerPlaybackAllowed(visible)
    }

    private fun releaseHomeView() {
        homeView?.releaseHomeBannerVideos()
        homeView = null
    }

    private fun onLaunchLanguageChanged(language: String) {
        currentLanguage = language
        // The products view takes the language when it is built, so the cached one is dropped.
        screenCache.remove("products")?.let { (it.parent as? ViewGroup)?.removeView(it) }
        if (currentScreen == "products") showShell("products", forceRefresh = true)
    }

    private fun prepareAndOpenGame(
        game: GameInfo,
        webViewHeightPercent: Int,
        launchLanguage: String,
        useOfflinePackage: Boolean,
        offMusic: Boolean,
        pauseWebOnPurchase: Boolean,
        repeat302: Boolean,
        preparedAuth: PreparedGameAuth? = null,
    ) {
        // A blank user ID stops the launch with a toast, before any download state or flag
        // changes.
        val userId = userInfoMgr.currentTorvavikUserInfo?.sub.orEmpty()
        if (userId.isBlank()) {
            toast("User ID is empty", AppToast.Type.ERROR)
            return
        }

        val offlineReady = game.offlinePackageUrl.orEmpty().isNotBlank() && OfflinePackageManager.status(
            this,
            game.name,
            game.offlinePackageUrl.orEmpty(),
        ).isReady
        // Asking for offline mode before the package is ready restarts downloads and aborts
        // instead of silently playing online.
        if (useOfflinePackage && !offlineReady) {
            resumeOfflinePackageDownloads()
            toast("Offline package is not ready", AppToast.Type.ERROR)
            return
        }
        val effectiveOfflinePackage = useOfflinePackage && offlineReady
        // Online launches pause all package downloads; offline launches keep them running.
        if (effectiveOfflinePackage) resumeOfflinePackageDownloads() else OfflinePackageManager.pauseAll()

        // The flags are set before starting the game activity, so onResume clears openingGame and
        // refreshes the balance on return.
        refreshBalanceOnResume = true
        openingGame = true
        updateHomeBannerPlayback()
        GameWebViewActivity.start(
            activity = this,
            game = game,
            language = launchLanguage,
            platUserId = userId,
            webViewHeightPercent = webViewHeightPercent,
            useOfflinePackage = effectiveOfflinePackage,
            offMusic = offMusic,
            pauseWebOnPurchase = pauseWebOnPurchase,
            repeat302 = repeat302,
            preparedAuth = preparedAuth,
        )
    }

    /**
     * Runs on ioExecutor in three steps: user ID, platform auth code, redirect fetch. Each failure
     * is posted to the main thread and stops the task; the Future lets dismissal cancel it.
     */
    private fun prepareDemoGameAuth(
        game: GameInfo,
        launchLanguage: String,
        onSuccess: (PreparedGameAuth) -> Unit,
        onFailure: (DemoGameLaunchDialog.AuthFailure) -> Unit,
    ): Future<*> {
        return ioExecutor.submit {
            val userId = try {
                // Throwing on a blank ID sends it through the same GET_CODE failure path as other
                // errors.
                userInfoMgr.currentTorvavikUserInfo?.sub.orEmpty().ifBlank {
                    throw IllegalStateException("User ID is empty")
                }
            } catch (error: Exception) {
                mainHandler.post {
                    onFailure(
                        DemoGameLaunchDialog.AuthFailure(
                            DemoGameLaunchDialog.AuthStage.GET_CODE,
                            error.message ?: error.javaClass.simpleName,
                        ),
                    )
                }
                return@submit
            }
            val userInfo = userInfoMgr.currentTorvavikUserInfo
            // The display name is the user's name when it is not blank, else the nickname, else an
            // empty string.
            val displayName = userInfo?.name?.ifBlank { null } ?: userInfo?.nickname.orEmpty()
            val platAuthCode = try {
                NetReqMgr.getPlatAuthCode(
                    platUserId = userId,
                    nickname = displayName,
                    avatar = userInfo?.avatar.orEmpty(),
                )
            } catch (error: Exception) {
                mainHandler.post {
                    onFailure(
                        DemoGameLaunchDialog.AuthFailure(
                            DemoGameLaunchDialog.AuthStage.GET_CODE,
                            error.message ?: error.javaClass.simpleName,
                        ),
                    )
                }
                return@submit
            }
            // The demo auth URL is always built with offMusic false.
            val gameAuthUrl = GameWebViewActivity.buildLaunchUrl(
                gameUrl = game.gameUrl,
                language = launchLanguage,
                platAuthCode = platAuthCode,
                platUserId = userId,
                offMusic = false,
            )
            val redirectPage = OfflinePackageGameWebView.fetchRedirectData(gameAuthUrl)
            // A null redirect is a REDIRECT-stage failure that carries the auth URL and code, so a
            // remote failure page can still be opened.
            if (redirectPage == null) {
                mainHandler.post {
                    onFailure(
                        DemoGameLaunchDialog.AuthFailure(
                            DemoGameLaunchDialog.AuthStage.REDIRECT,
                            "game auth redirect is empty",
                            gameAuthUrl,
                            platAuthCode,
                        ),
                    )
                }
                return@submit
            }
            mainHandler.post {
                onSuccess(PreparedGameAuth(platAuthCode, gameAuthUrl, redirectPage.redirectUrl, redirectPage.data))
            }
        }
    }

    private fun openRemoteFailurePage(
        game: GameInfo,
        failure: DemoGameLaunchDialog.AuthFailure,
        preloadedPage: PendingPreloadedPage? = null,
    ) {
        // A failure with no remote page URL does nothing.
        val remoteUrl = failure.remotePageUrl ?: return
        resumeOfflinePackageDownloads()
        openingGame = true
        updateHomeBannerPlayback()
        GameWebViewActivity.start(
            activity = this,
            game = game,
            language = currentLanguage,
            platUserId = userInfoMgr.currentTorvavikUserInfo?.sub.orEmpty(),
            webViewHeightPercent = failure.heightPercent,
            useOfflinePackage = false,
            offMusic = false,
            pauseWebOnPurchase = true,
            repeat302 = false,
            preparedAuth = PreparedGameAuth(failure.platAuthCode, remoteUrl, remoteUrl, ""),
            preloadedPage = preloadedPage,
        )
    }

    // Loads the remote error page off-screen so it can be handed over ready when the redirect fails.
    private fun prepareHiddenErrorPage(failure: DemoGameLaunchDialog.AuthFailure) {
        val remoteUrl = failure.remotePageUrl
        // Only non-blank http or https URLs are preloaded, and only one hidden page exists at a
        // time.
        if (remoteUrl.isNullOrBlank()) return
        if (!remoteUrl.startsWith("http")) return
        if (hiddenErrorPageWebView != null) return
        hiddenErrorPageReady = false
        val bridge = PreloadedErrorPageBridge()
        val webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            // Registered under the game bridge name, with the close forwarder added at document
            // start before the page loads.
            addJavascriptInterface(bridge, GAME_BRIDGE_NAME)
            installErrorPageCloseForwarderAtDocumentStart(this)
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    hiddenErrorPageReady = true
                }
            }
        }
        hiddenErrorPageWebView = webView
        hiddenErrorPageBridge = bridge
        // A 1x1 GONE view attached to the content root, so the page loads without being seen.
        webView.layoutParams = FrameLayout.LayoutParams(1, 1)
        webView.visibility = View.GONE
        findViewById<ViewGroup>(android.R.id.content).addView(webView)
        webView.loadUrl(remoteUrl)
    }

    private fun takeHiddenErrorPage(): PendingPreloadedPage? {
        // Hands the WebView and bridge over and clears the fields, so destroyHiddenErrorPage no
        // longer touches them.
        val webView = hiddenErrorPageWebView ?: return null
        val bridge = hiddenErrorPageBridge ?: return null
        hiddenErrorPageWebView = null
        hiddenErrorPageBridge = null
        (webView.parent as? ViewGroup)?.removeView(webView)
        // The ready flag is copied at handover; false means the receiver must wait for loading to
        // finish.
        val page = PendingPreloadedPage(webView, hiddenErrorPageReady, bridge)
        hiddenErrorPageReady = false
        return page
    }

    private fun destroyHiddenErrorPage() {
        // Stops loading, removes the bridge, detaches and destroys; with no hidden page it only
        // resets the fields.
        hiddenErrorPageWebView?.apply {
            stopLoading()
            removeJavascriptInterface(GAME_BRIDGE_NAME)
            (parent as? ViewGroup)?.removeView(this)
            destroy()
        }
        hiddenErrorPageBridge?.clear()
        hiddenErrorPageWebView = null
        hiddenErrorPageBridge = null
        hiddenErrorPageReady = false
    }

    /**
     * Blank becomes "Unknown error", any message containing "timeout" or "timed out" becomes
     * "Request timed out", and otherwise each URL becomes "remote server" with the result cut to
     * 120 characters.
     */
    private fun simplifyGameAuthError(message: String): String {
        val clean = message.trim()
        if (clean.isBlank()) return "Unknown error"
        if (
            clean.contains("timeout", ignoreCase = true) ||
            clean.contains("timed out", ignoreCase = true)
        ) return "Request timed out"
        val urlLess = clean.replace(Regex("https?://\\S+"), "remote server")
        return urlLess.take(120)
    }

    private fun resumeOfflinePackageDownloads() {
        // The isInitialized guard lets early lifecycle calls run safely; downloads resume only for
        // a logged-in user.
        if (::userInfoMgr.isInitialized && userInfoMgr.isLoggedIn()) OfflinePackageManager.resumeAll()
    }

    override fun onSync() {
        syncSdkLists(true)
    }

    override fun onHomeLogoClick() {
        val content = Ui.text(
            this,
            "Clear cached images, videos, and web data for the current environment, then refresh app data?",
            16,
            Color.WHITE,
            false,
        ).apply {
            gravity = Gravity.CENTER
            setPadding(Ui.dp(this@MainActivity, 8), 0, Ui.dp(this@MainActivity, 8), 0)
        }
        CommonDialog.show(
            context = this,
            title = "Clear Cache",
            content = content,
            confirmText = "Confirm",
            cancelText = "Cancel",
            onConfirm = { clearCacheAndRefresh() },
        )
    }

    /**
     * Web data is cleared on the main thread. Media, video, game-list and offline package caches
     * are cleared on the IO thread, behind any queued IO tasks.
     */
    private fun clearCacheAndRefresh() {
        toast("Clearing cache...")
        gameListMgr.resetPagination()
        WebViewDataCleaner.clear(this)
        releaseHomeView()
        ioExecutor.execute {
            MediaCache.clearAll(this)
            VideoPlaybackCache.clearAll()
            gameListMgr.clearPersistedCache()
            OfflinePackageManager.clearAll(this)
            mainHandler.post {
                // Rebuilding is skipped if the activity is gone or the user logged out during the
                // clear.
                if (isDestroyed) return@post
                if (!userInfoMgr.isLoggedIn()) return@post
                toast("Cache cleared, refreshing data", AppToast.Type.SUCCESS)
                // All cached screens are dropped, the current one is rebuilt, and lists and
                // balance are fetched again with toasts.
                screenCache.clear()
                showShell(currentScreen, forceRefresh = true)
                syncSdkLists(true)
                refreshBalance()
            }
        }
    }

    override fun onNavigateHome() {
        navigateHomeAndRefreshBalance()
    }

    private fun navigateHomeAndRefreshBalance() {
        showShell("home")
        if (userInfoMgr.isLoggedIn()) {
            refreshBalance()
        }
    }

    override fun onNavigateSearch() {
        showShell("search")
    }

    override fun onNavigateProducts() {
        showShell("products")
    }

    override fun onBuyProduct(product: ProductInfo) {
        PurchaseConfirmDialog.show(this, product) {
            // Runs only after the confirm dialog. A failed purchase shows its message at once; the
            // balance is refreshed either way.
            productsMgr.buy(userInfoMgr.accessToken, product) { result ->
                if (!result.sdkSuccess) {
                    toast(result.message, AppToast.Type.ERROR)
                }
                // Waits 500 ms before the balance refresh; the success toast appears only if the
                // purchase and that refresh both succeed.
                mainHandler.postDelayed(
                    {
                        refreshBalance(
                            showToast = false,
                            onSuccess = if (result.sdkSuccess) {
                                { showPurchaseSuccessDialog() }
                            } else {
                                null
                            },
                        )
                    },
                    BALANCE_REFRESH_DELAY_MS,
                )
            }
        }
    }

    override fun onRefreshBalance() {
        refreshBalance(showToast = true)
    }

    private fun refreshBalance(showToast: Boolean = false, onSuccess: (() -> Unit)? = null) {
        userInfoMgr.refreshBalance { result ->
            if (showToast) {
                toast(result.message, if (result.sdkSuccess) AppToast.Type.SUCCESS else AppToast.Type.ERROR)
            }
            // A failed refresh leaves the shown balance unchanged and skips onSuccess.
            if (result.sdkSuccess) {
                updateProductsBalanceText()
            }
            if (result.sdkSuccess) {
                onSuccess?.invoke()
            }
        }
    }

    private fun showPurchaseSuccessDialog() {
        AppToast.show(this, "Purchase successful! Your balance has been refreshed.", type = AppToast.Type.SUCCESS)
    }

    private fun updateProductsBalanceText() {
        val balanceText = userInfoMgr.balance.toString()
        // Updates the label in the attached view tree and in the cached products view, which may
        // be detached.
        root.findViewWithTag<TextView>(ProductsView.BALANCE_VALUE_TAG)?.text = balanceText
        screenCache["products"]?.findViewWithTag<TextView>(ProductsView.BALANCE_VALUE_TAG)?.text = balanceText
    }

    override fun onCopyUserId() {
        // Does nothing if there is no user info or no ID.
        val userId = userInfoMgr.currentTorvavikUserInfo?.sub ?: return
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Yomi user ID", userId))
        toast("User ID copied", AppToast.Type.SUCCESS)
    }

    override fun onLanguage(language: String) {
        currentLanguage = language
        // The same language is written under both keys; onCreate restores the app language from
        // the first.
        EnvironmentPreferences.current(this).edit()
            .putString(KEY_APP_LANGUAGE, currentLanguage)
            .putString(KEY_GAME_LAUNCH_LANGUAGE, currentLanguage)
            .apply()
    }

    override fun onLogout() {
        // Logout happens only after confirmation, and then returns to the login screen.
        val content = Ui.text(this, "Your persisted session will be cleared.", 16, Color.WHITE, false).apply {
            gravity = Gravity.CENTER
            setPadding(Ui.dp(this@MainActivity, 8), 0, Ui.dp(this@MainActivity, 8), 0)
        }
        CommonDialog.show(
            context = this,
            title = "Log out",
            content = content,
            confirmText = "Log out",
            cancelText = "Cancel",
            onConfirm = {
                userInfoMgr.logout()
                showLogin()
            },
        )
    }

    /**
     * Logs out at once and resets the startup flag so the next login checks the popup again. A
     * dialog then counts down to the login screen, and repeat calls while it shows are ignored.
     */
    private fun showAuthenticationExpired() {
        if (isFinishing || isDestroyed) return
        if (authenticationErrorDialog?.isShowing == true) return
        userInfoMgr.logout()
        clearActivityPopupSession()
        startupActivityChecked = false
        gameListMgr.resetPagination()

        val messageView = Ui.text(this, "", 16, Color.WHITE, false).apply {
            gravity = Gravity.CENTER
            setPadding(Ui.dp(this@MainActivity, 8), 0, Ui.dp(this@MainActivity, 8), 0)
        }
        var remainingSeconds = AUTHENTICATION_REDIRECT_SECONDS
        // The countdown is created before the dialog exists, so it reads the dialog through this
        // one-slot array.
        val dialogRef = arrayOfNulls<AlertDialog>(1)

        fun rerenderMessage() {
            messageView.text =
                "The game login has expired or your account has just been logged in elsewhere.\n" +
                "Please log in again.\n" +
                "Redirecting to login in $remainingSeconds seconds."
        }

        // lateinit lets the runnable post itself again.
        lateinit var countdown: Runnable
        countdown = Runnable {
            // Stops ticking once the dialog is gone or the activity is ending.
            if (isFinishing || isDestroyed || dialogRef[0]?.isShowing != true) return@Runnable
            // Starting from 5, the first run shows 4, and after four more one-second ticks the
            // count reaches 0 and opens the login screen.
            remainingSeconds -= 1
            rerenderMessage()
            if (remainingSeconds == 0) {
                authenticationErrorCountdown = null
                dialogRef[0]?.dismiss()
                showLogin()
            } else {
                mainHandler.postDelayed(countdown, 1_000L)
            }
        }

        dialogRef[0] = CommonDialog.show(
            context = this,
            title = "Authorization Expired",
            content = messageView,
            confirmText = "Login",
            cancelable = false,
            onConfirm = {
                mainHandler.removeCallbacks(countdown)
                authenticationErrorCountdown = null
                showLogin()
            },
        )
        authenticationErrorDialog = dialogRef[0]
        authenticationErrorCountdown = countdown
        // Removes any pending tick, and clears the fields only if they still point to this dialog
        // and countdown.
        dialogRef[0]?.setOnDismissListener {
            mainHandler.removeCallbacks(countdown)
            if (authenticationErrorCountdown === countdown) authenticationErrorCountdown = null
            if (authenticationErrorDialog === dialogRef[0]) authenticationErrorDialog = null
        }
        countdown.run()
    }

    private fun toast(message: String, type: AppToast.Type = AppToast.Type.INFO) {
        AppToast.show(this, message, type = type)
    }

    companion object {
        private const val TAG = "MainActivity"
        private const val KEY_APP_LANGUAGE = "language"
        private const val KEY_GAME_LAUNCH_LANGUAGE = "game_launch_language"
        private const val KEY_STARTUP_ACTIVITY_CHECKED = "startup_activity_checked"
        private const val AUTHENTICATION_REDIRECT_SECONDS = 5
        /**
         * Delay between a purchase result and the balance refresh that follows it.
         */
        private const val BALANCE_REFRESH_DELAY_MS = 500L
        /**
         * Masks an account for logging: blank gives "<empty>", "abc" gives "a***", "abcdefg" gives
         * "ab***fg".
         */
        private fun maskAccount(account: String): String {
            if (account.isBlank()) return "<empty>"
            return when {
                account.length <= 4 -> "${account.take(1)}***"
                else -> "${account.take(2)}***${account.takeLast(2)}"
            }
        }
    }
}
