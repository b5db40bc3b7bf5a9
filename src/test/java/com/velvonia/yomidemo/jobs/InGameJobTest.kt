/*
 * Plays a started game screen through its page bridge, back key and debug console. rocketCrash
 * signs in to Test, clicks the given launch options and then Start Game, and returns the started
 * game screen. Bridge methods go through GameTest.page, which runs them off the main thread as the
 * page's script would and then idles. The console test installs RecordingWebView so every
 * evaluated script can be searched.
 */
package com.velvonia.yomidemo.jobs

import android.view.View
import com.velvonia.yomidemo.game.GAME_BRIDGE_NAME
import com.velvonia.yomidemo.mgr.AppConfig
import com.velvonia.yomidemo.mgr.DebugConsoleSettings
import com.velvonia.yomidemo.mgr.EnvironmentPreferences
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

class InGameJobTest : GameTest() {
    private fun rocketCrash(vararg options: String) = home(AppConfig.ENV_TEST).let { controller ->
        val dialog = openGame(controller, "Rocket Crash")
        (options.toList() + "Start Game").forEach { clickText(dialog, it) }
        game(startedGame(controller))
    }

    @Test
    fun thePageBridgeHidesTheSplashOpensThePurchaseOverlayGetsTheBalanceAndCloses() {
        val game = rocketCrash("Pause Web")
        val webView = webViewOf(game)!!
        // The bridge object is looked up under the name the page uses to call it.
        val bridge = shadowOf(webView).getJavascriptInterface(GAME_BRIDGE_NAME)
        page(bridge, "hideSplash")
        assertNull(findText(screen(game), "Loading game resources..."))
        page(bridge, "resLoadedEvent")
        assertNotNull(findText(screen(game), "resLoadedEvent received"))

        // With Pause Web chosen, insufficient pauses the WebView and then shows the product
        // overlay.
        page(bridge, "insufficient")
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        waitUntil("products") { findText(screen(game), "Starter Diamonds") != null }
        tap(screen(game), "Starter Diamonds")
        clickText(latestDialog()!!.window!!.decorView, "Confirm")
        waitUntil("purchase toast") { findText(screen(game), "Purchase successful! Your balance has been refreshed.") != null }
        // The order stays unpaid: the page hears the unchanged balance.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.onBalanceUpdate(1500)"))

        // Back with the overlay open closes the overlay, not the game.
        game.get().onBackPressedDispatcher.onBackPressed()
        idle()
        // Back removed the overlay and resumed the WebView, and no exit dialog appeared.
        assertNull(findText(screen(game), "Starter Diamonds"))
        assertTrue(shadowOf(webView).wasOnResumeCalled())
        assertNull(latestDialog()?.let { findText(it.window!!.decorView, "Exit Game") })

        page(bridge, "closeGame")
        assertTrue(game.get().isFinishing)
    }

    // The console mode saved for the environment (hidden settings) and a zip launch.
    @Test
    @Config(shadows = [RecordingWebView::class])
    fun anOpenDebugConsoleGetsTheBundledErudaAndAZipGameItsDebugInfo() {
        // The mode is stored before home() so the launch reads it.
        EnvironmentPreferences.forEnv(app, AppConfig.ENV_TEST).edit().putString(DebugConsoleSettings.KEY_MODE, "open").commit()
        val controller = home(AppConfig.ENV_TEST)
        val dialog = openGame(controller, "Golden Poker")
        // Golden Poker's chip reads Zip Ready only once its package is available.
        waitUntil("package ready") { findText(dialog, "Zip Ready") != null }
        listOf("Zip Ready", "Start Game").forEach { clickText(dialog, it) }
        val webView = webViewOf(game(startedGame(controller)))!!
        // onPageFinished is called by hand because Robolectric's WebView loads no page, and the
        // scripts below are injected at that point.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)

        val scripts = Shadow.extract<RecordingWebView>(webView).scripts
        val eruda = app.assets.open("eruda.min.js").bufferedReader().use { it.readText() }
        // The whole bundled asset text and eruda.init() must be in one evaluated script.
        assertTrue(scripts.any { eruda in it && "eruda.init()" in it })
        // Exactly one script carries the zip debug marker, and it names zip mode and the package
        // file.
        val zipInfo = scripts.single { "__YOMI_ZIP_DEBUG__" in it }
        assertTrue(zipInfo, "\"mode\":\"zip\"" in zipInfo && "golden_poker.zip" in zipInfo)
    }

    // The back key, and a tap outside the game.
    @Test
    fun backKeyOnTheGameAsksBeforeLeaving() {
        val game = rocketCrash("80%")
        // Above the 80% high game lies the area that asks too.
        views(screen(game)).single { it.javaClass == View::class.java && it.hasOnClickListeners() }.performClick()
        idle()
        clickText(latestDialog()!!.window!!.decorView, "Cancel")
        // Cancel keeps the game open.
        assertFalse(game.get().isFinishing)

        game.get().onBackPressedDispatcher.onBackPressed()
        idle()
        val dialog = latestDialog()!!.window!!.decorView
        assertNotNull(findText(dialog, "Are you sure you want to exit the game?"))
        clickText(dialog, "Confirm")
        assertTrue(game.get().isFinishing)
    }
}
