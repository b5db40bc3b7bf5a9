/*
 * Drives one full Rocket Crash launch and checks it at both ends. It signs in to the test
 * environment and picks every launch dialog option. It reads the options back from the intent
 * extras, then starts the game screen from that same intent and checks the loaded URL's query, the
 * WebView height and the repeated load. RecordingWebView replaces the WebView shadow because the
 * stock shadow keeps only the last URL, and the reload check needs to count every loadUrl call.
 */
package com.velvonia.yomidemo.jobs

import android.net.Uri
import android.view.View
import com.velvonia.yomidemo.mgr.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

class GameLaunchJobTest : GameTest() {
    @Test
    @Config(shadows = [RecordingWebView::class])
    fun launchDialogOptionsReachTheGameScreenWhichLoadsTheLaunchUrlWithAnAuthCode() {
        val controller = home(AppConfig.ENV_TEST)
        val dialog = openGame(controller, "Rocket Crash")
        // Rocket Crash has no zip package: its disabled Zip chip leaves the launch remote.
        clickText(dialog, "Zip")
        // Start Game comes last, so the intent is built after the height, language, music, pause
        // and reload choices are all set.
        listOf("80%", "Português(ptbr)", "Off Music", "Pause Web", "302 Reload", "Start Game").forEach { clickText(dialog, it) }

        val intent = startedGame(controller)
        assertEquals(80, intent.getIntExtra("web_view_height_percent", 0))
        assertEquals("Português", intent.getStringExtra("language"))
        // An empty string, not the null a missing extra gives, so the key is written even when the
        // launch stays remote.
        assertEquals("", intent.getStringExtra("offline_package_url"))
        assertTrue(intent.getBooleanExtra("off_music", false))
        assertTrue(intent.getBooleanExtra("pause_web_on_purchase", false))
        assertTrue(intent.getBooleanExtra("repeat_302", false))

        val game = game(intent)
        val url = Uri.parse(loadedUrl(game))
        // The query is cleared so only the page address is compared; the auth code's value is only
        // checked for being non-blank.
        assertEquals("https://games.example/rocket_crash/", url.buildUpon().clearQuery().build().toString())
        assertTrue(url.getQueryParameter("platAuthCode")!!.isNotBlank())
        assertEquals(ALICE_ID, url.getQueryParameter("platUserId"))
        assertEquals("1", url.getQueryParameter("platRoomId"))
        assertEquals("true", url.getQueryParameter("offmusic"))
        val webView = webViewOf(game)!!
        val stage = (webView.parent as View).height
        assertTrue(stage > 0)
        // Worked example: a stage 1000 px high gives 1000 * 80 / 100 = 800 px, and integer
        // division drops any fraction.
        assertEquals(stage * 80 / 100, webView.layoutParams.height)
        // 302 Reload: the launch URL is requested once more.
        val loads = Shadow.extract<RecordingWebView>(webView).urls
        // game() only waited for a first URL, so the second load from 302 Reload may still be
        // pending and is waited for here.
        waitUntil("second load") { loads.size == 2 }
        assertEquals(loads[0], loads[1])
    }
}
