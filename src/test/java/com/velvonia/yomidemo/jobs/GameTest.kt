package com.velvonia.yomidemo.jobs

import android.content.Intent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import com.velvonia.yomidemo.AppTest
import com.velvonia.yomidemo.MainActivity
import com.velvonia.yomidemo.R
import com.velvonia.yomidemo.game.GameWebViewActivity
import com.velvonia.yomidemo.game.OfflinePackageManager
import com.velvonia.yomidemo.mgr.AppConfig
import com.velvonia.yomidemo.mgr.EnvironmentPreferences
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Home signed in, a game's launch dialog opened from it, and the game screen started from the launch intent. */
abstract class GameTest : AppTest() {
    /**
     * Signs in from the login screen in [env] (chosen before the app starts).
     * The zip packages an earlier test left in OfflinePackageManager are forgotten, as in a new process.
     */
    fun home(env: String, account: String = ACCOUNT, password: String = PASSWORD): ActivityController<MainActivity> {
        EnvironmentPreferences.setActiveEnv(app, env)
        AppConfig.applyEnv(env)
        OfflinePackageManager.clearAll(app)
        val controller = launch()
        logIn(controller, account, password)
        waitUntil("home", 60_000) { controller.get().findViewById<View>(R.id.login_button) == null }
        return controller
    }

    /** Taps the game's card on home and gives the launch dialog's content. */
    fun openGame(controller: ActivityController<MainActivity>, displayName: String): View {
        waitUntil("$displayName on home") { views(screen(controller)).any { it is TextView && it.text.toString() == displayName } }
        tap(screen(controller), displayName)
        return latestDialog()!!.window!!.decorView
    }

    /** Taps the view holding [text] (an image may cover the text itself), as a finger on it would. */
    fun tap(root: View, text: String) =
        tap(checkNotNull(views(root).firstOrNull { it is TextView && it.text.toString() == text }) { "No \"$text\" in ${texts(root)}" })

    fun startedGame(controller: ActivityController<MainActivity>): Intent =
        checkNotNull(shadowOf(controller.get()).nextStartedActivity) { "no activity started" }
            .also { check(it.component?.className == GameWebViewActivity::class.java.name) }

    /** Starts the game screen from [intent] as Android would, and waits until its WebView has loaded a URL. */
    fun game(intent: Intent): ActivityController<GameWebViewActivity> {
        val game = started(Robolectric.buildActivity(GameWebViewActivity::class.java, intent).setup())
        waitUntil("game page", 30_000) { webViewOf(game)?.let { shadowOf(it).lastLoadedUrl } != null }
        return game
    }

    fun webViewOf(game: ActivityController<GameWebViewActivity>): WebView? =
        views(screen(game)).filterIsInstance<WebView>().firstOrNull()

    /** Calls the game bridge's [method] as the page's script would: from another thread, if marked for JavaScript. */
    fun page(bridge: Any, method: String) {
        val call = bridge.javaClass.getMethod(method)
        check(call.isAnnotationPresent(JavascriptInterface::class.java)) { "$method is not exposed to the page" }
        call.isAccessible = true
        var result: Result<Any?>? = null
        thread { result = runCatching { call.invoke(bridge) } }.join()
        result!!.getOrThrow()
        idle()
    }

    fun loadedUrl(game: ActivityController<GameWebViewActivity>): String = shadowOf(webViewOf(game)!!).lastLoadedUrl

    companion object {
        const val ALICE_ID = "0f8c2d4e-1a3b-4c5d-8e9f-a1b2c3d4e5f6"
    }
}

/** Robolectric's WebView that also keeps every URL loaded and script evaluated, not only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val urls = mutableListOf<String>()
    val scripts = mutableListOf<String>()

    @Implementation
    override fun loadUrl(url: String) {
        urls += url
        super.loadUrl(url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}
