/*
 * Launches Golden Poker from its zip package and checks three things: the package URL in the
 * intent, the packaged index.html page with a non-blank data parameter, and a file missing from
 * the package that is served from the game host. After the packages are cleared, the same intent
 * starts a new game screen that loads the remote page with an auth code instead.
 */
package com.velvonia.yomidemo.jobs

import android.net.Uri
import android.webkit.WebResourceResponse
import com.velvonia.yomidemo.game.OfflinePackageManager
import com.velvonia.yomidemo.mgr.AppConfig
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OfflinePackageJobTest : GameTest() {
    @Test
    fun aZipLaunchOpensThePackagedPageFetchesWhatItLacksAndFallsBackToRemoteWhenNotReady() {
        val controller = home(AppConfig.ENV_TEST)
        val dialog = openGame(controller, "Golden Poker")
        waitUntil("package ready") { findText(dialog, "Zip Ready") != null }
        clickText(dialog, "Zip Ready")
        clickText(dialog, "Start Game")
        val intent = startedGame(controller)
        assertEquals("https://cdn.example/packages/golden_poker.zip", intent.getStringExtra("offline_package_url"))

        val game = game(intent)
        val page = Uri.parse(loadedUrl(game))
        assertEquals("https://games.example/golden_poker/index.html", page.buildUpon().clearQuery().build().toString())
        assertTrue(page.getQueryParameter("data")!!.isNotBlank())
        // A file the package lacks comes from the host the package came from, as the WebView's loader thread asks.
        var asked: Result<WebResourceResponse?>? = null
        // The request is made on a separate thread and the outcome kept, so any failure is
        // rethrown on the test thread.
        thread {
            asked = runCatching {
                shadowOf(webViewOf(game)!!).webViewClient.shouldInterceptRequest(webViewOf(game), "https://games.example/images/golden_poker.png")
            }
        }.join()
        // A non-null response means the client answered the request itself instead of leaving it
        // to the WebView.
        val response = asked!!.getOrThrow()!!
        assertEquals(200, response.statusCode)
        assertEquals("image/png", response.mimeType)

        // With the package gone, the same launch loads the remote game instead.
        OfflinePackageManager.clearAll(app)
        // The same intent starts a new game screen, which now finds no package.
        val remote = Uri.parse(loadedUrl(game(intent)))
        assertEquals("https://games.example/golden_poker/", remote.buildUpon().clearQuery().build().toString())
        assertTrue(remote.getQueryParameter("platAuthCode")!!.isNotBlank())
    }
}
