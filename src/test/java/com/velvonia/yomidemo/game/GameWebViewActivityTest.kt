/*
 * Tests GameWebViewActivity from outside it: how buildLaunchUrl rewrites a game URL's query, and
 * what its WebView client serves from an offline package. The second test first makes the package
 * ready through OfflinePackageManager, so the activity loads the game from the package on disk. It
 * then asks the WebView client directly for paths that climb out of the package folder.
 */
package com.velvonia.yomidemo.game

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.velvonia.yomidemo.AppTest
import java.io.File
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class GameWebViewActivityTest : AppTest() {
    @Test
    fun buildLaunchUrlReplacesTheLaunchParametersAndKeepsTheGamesOwn() {
        // The first mode stays in place, and both its values survive. The old platAuthCode and
        // offmusic are dropped and written again after lang, so the order of names below shows
        // which parameters are replaced and which are kept.
        val url = Uri.parse(
            GameWebViewActivity.buildLaunchUrl(
                "https://games.example/g/?mode=demo&platAuthCode=old&offmusic=false&mode=fast",
                "English", "code-1", "user-1", offMusic = true,
            ),
        )
        assertEquals(listOf("mode", "lang", "platAuthCode", "platUserId", "platRoomId", "offmusic"), url.queryParameterNames.toList())
        assertEquals(listOf("demo", "fast"), url.getQueryParameters("mode"))
        assertEquals(listOf("code-1"), url.getQueryParameters("platAuthCode"))
        assertEquals("user-1", url.getQueryParameter("platUserId"))
        // platRoomId is set to 1 although no room was passed in, and the bare URL below keeps it
        // too.
        assertEquals("1", url.getQueryParameter("platRoomId"))
        assertEquals(listOf("true"), url.getQueryParameters("offmusic"))

        // Blank codes and music on leave their parameters out; a URL that is not http stays as it is.
        val bare = Uri.parse(GameWebViewActivity.buildLaunchUrl("https://games.example/g/?offmusic=true", "", "", "", false))
        // lang stays even when blank, while the offmusic=true already in the URL is removed
        // because music is on.
        assertEquals(listOf("lang", "platRoomId"), bare.queryParameterNames.toList())
        assertEquals("file:///game/index.html", GameWebViewActivity.buildLaunchUrl("file:///game/index.html", "English", "c", "u", true))
    }

    @Test
    fun theOfflinePackageServesNoFileOutsideItsFolder() {
        val name = "golden_poker"
        val packageUrl = "https://cdn.example/packages/golden_poker.zip"
        // clearAll and resumeAll give this test an empty package store with no pause left by
        // another test.
        OfflinePackageManager.clearAll(app)
        OfflinePackageManager.resumeAll()
        OfflinePackageManager.prioritize(app, name, packageUrl)
        waitUntil("package ready") { OfflinePackageManager.status(app, name, packageUrl).isReady }
        // Released once ready, so the priority does not carry into later tests.
        OfflinePackageManager.releasePriority(name, packageUrl)
        val root = OfflinePackageManager.readyIndexFile(app, name, packageUrl)!!.parentFile!!
        // A file one level above the extracted folder, which any escaping path below would reach.
        File(root.parentFile, "secret.txt").writeText("not part of the game")

        val intent = Intent(app, GameWebViewActivity::class.java)
            .putExtra("game_name", name)
            .putExtra("game_url", "https://games.example/golden_poker/")
            .putExtra("offline_package_url", packageUrl)
            .putExtra("plat_user_id", "0f8c2d4e-1a3b-4c5d-8e9f-a1b2c3d4e5f6")
        val game = Robolectric.buildActivity(GameWebViewActivity::class.java, intent).setup().get()
        val webView = { views(game.window.decorView).filterIsInstance<WebView>().firstOrNull() }
        // The activity ends up loading index.html under the game URL; only then is the WebView
        // client set up to be asked.
        waitUntil("zip page") { webView()?.let { shadowOf(it).lastLoadedUrl }?.startsWith("https://games.example/golden_poker/index.html") == true }

        // As the WebView asks, from its loader thread.
        fun ask(url: String): Any? {
            var response: Result<Any?>? = null
            // runCatching carries an exception out of the thread so getOrThrow rethrows it on the
            // test thread. join makes sure response is set before it is read.
            thread { response = runCatching { shadowOf(webView()!!).webViewClient.shouldInterceptRequest(webView(), url) } }.join()
            return response!!.getOrThrow()
        }
        // The file beside the package folder is not served, however its path is spelt.
        listOf(
            "https://games.example/golden_poker/../secret.txt",
            "https://games.example/golden_poker/%2E%2E/secret.txt",
            "http://yomi-offline.local/../secret.txt",
        ).forEach { assertNull(it, ask(it)) }
    }
}
