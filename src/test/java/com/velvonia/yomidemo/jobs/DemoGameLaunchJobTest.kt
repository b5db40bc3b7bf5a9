/*
 * Launches demo games from the home screen through GameTest's helpers. A successful launch fetches
 * the auth redirect before starting GameWebViewActivity, which then loads that redirect. A failed
 * redirect hands the game the preloaded error-page WebView, whose bridge closes the game. A failed
 * GetCode leaves only an error dialog and starts no activity.
 */
package com.velvonia.yomidemo.jobs

import android.net.Uri
import android.webkit.WebView
import com.velvonia.yomidemo.mgr.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DemoGameLaunchJobTest : GameTest() {
    @Test
    fun authIsFetchedBeforeLaunchAndARedirectFailureOpensThePreloadedErrorPage() {
        val controller = home(AppConfig.ENV_DEMO)
        clickText(openGame(controller, "Rocket Crash"), "Start Game")
        waitUntil("game started") { shadowOf(controller.get()).peekNextStartedActivity() != null }
        val intent = startedGame(controller)
        val redirectUrl = intent.getStringExtra("auth_redirect_url")!!
        // The redirect and its data reach the game as extras, and the data matches the redirect's
        // data parameter.
        assertEquals("/rocket_crash/index.html", Uri.parse(redirectUrl).path)
        assertEquals(Uri.parse(redirectUrl).getQueryParameter("data"), intent.getStringExtra("auth_redirect_data"))
        assertTrue(intent.getStringExtra("plat_auth_code")!!.isNotBlank())
        assertEquals(redirectUrl, loadedUrl(game(intent)))

        // Back from the game; Neon Runner's game server is under maintenance, so its redirect fails.
        controller.pause().resume()
        val dialog = openGame(controller, "Neon Runner")
        val content = controller.get().findViewById<android.view.ViewGroup>(android.R.id.content)
        // Opening the dialog preloads the error page in a WebView added to the activity's content.
        waitUntil("error page preloaded") { views(content).any { it is WebView } }
        val errorPage = views(content).first { it is WebView } as WebView
        clickText(dialog, "Start Game")
        val failed = startedGame(controller)
        val authUrl = Uri.parse(shadowOf(errorPage).lastLoadedUrl)
        // The preloaded page's URL is the game's auth URL, carrying the same platAuthCode that was
        // passed to the game.
        assertEquals("/neon_runner/", authUrl.path)
        assertEquals(failed.getStringExtra("plat_auth_code"), authUrl.getQueryParameter("platAuthCode"))

        val game = game(failed)
        // The game takes over the preloaded WebView instance instead of creating one.
        assertSame(errorPage, webViewOf(game))
        // The error page's Close button calls the bridge.
        page(shadowOf(errorPage).getJavascriptInterface("yomi"), "closeGame")
        assertTrue(game.get().isFinishing)
    }

    // Carol is no merchant player, so GetCode fails.
    @Test
    fun aGetCodeFailureShowsGameStartFailed() {
        val controller = home(AppConfig.ENV_DEMO, "carol", "carol-pass-3")
        val dialog = openGame(controller, "Rocket Crash")
        val launchDialog = latestDialog()!!
        clickText(dialog, "Start Game")
        waitUntil("error dialog") { latestDialog()?.let { findText(it.window!!.decorView, "Game Start Failed") } != null }
        val error = latestDialog()!!.window!!.decorView
        assertNotNull(findText(error, "Failed to get game code.\nPlayer not found: c3a0f1e2-d4b5-4c6a-8b9c-0d1e2f3a4b5c"))
        clickText(error, "OK")
        // The launch dialog has closed and no game activity was started.
        assertFalse(launchDialog.isShowing)
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }
}
