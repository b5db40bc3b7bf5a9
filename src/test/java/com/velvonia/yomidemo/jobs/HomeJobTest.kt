/*
 * Exercises the signed-in home screen on a screen 2400 dp high. The tests cover the synced game
 * list with its banner video and cache file, search by text, quick filter, tag popup and grid
 * mode, and clearing caches from the logo. useEnvironment picks an environment before launch, as
 * the hidden settings would. clearPackages removes any zip packages the game cards fetched outside
 * Demo, so the next test starts without them. The checks read visible texts and files under
 * EnvironmentStorage directories.
 */
package com.velvonia.yomidemo.jobs

import android.view.View
import android.webkit.CookieManager
import android.widget.EditText
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.GridLayoutManager
import com.velvonia.yomidemo.R
import com.velvonia.yomidemo.game.OfflinePackageManager
import com.velvonia.yomidemo.mgr.AppConfig
import com.velvonia.yomidemo.mgr.EnvironmentPreferences
import com.velvonia.yomidemo.mgr.EnvironmentStorage
import com.velvonia.yomidemo.mgr.GameListCache
import com.velvonia.yomidemo.ui.BannerVideoView
import com.velvonia.yomidemo.ui.SearchTagFlowLayout
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.annotation.Config

@Config(qualifiers = "h2400dp")
class HomeJobTest : SignedInTest() {
    /** As the hidden settings switch it (LoginSettingsDialog), before the app starts. */
    private fun useEnvironment(env: String) {
        // The choice is both stored and applied to AppConfig, so the saved and running
        // configuration name the same environment.
        EnvironmentPreferences.setActiveEnv(app, env)
        AppConfig.applyEnv(env)
    }

    /** Outside Demo the game cards start zip package downloads; none is left for the next test. */
    @After
    fun clearPackages() = OfflinePackageManager.clearAll(app)

    /**
     * Home counts as synced once "Multiplayer" is among its texts.
     */
    private fun syncedHome(root: View) = waitUntil("list synced from Torvavik") { "Multiplayer" in texts(root) }

    @Test
    fun homeShowsTheSyncedListWithBannerVideoHotAndNewAndCachesIt() {
        val cache = File(EnvironmentStorage.cacheDir(app, "game_list"), "games_v1.json")
        cache.parentFile!!.mkdirs()
        // The JSON stops inside the games array, so the cache cannot be parsed.
        cache.writeText("""{"schemaVersion":1,"savedAt":1,"games":[""")
        val controller = launch()
        // Launch alone, before sign-in, already deletes the cut-off cache.
        assertFalse("a cut-off cache is dropped for the offline list", cache.exists())
        logIn(controller, "bob", "bob-pass-2")
        val root = screen(controller)
        syncedHome(root)
        // Scrolling to the top and idling lays out the banner and first rows before the shown
        // games are read.
        recycler(root).scrollToPosition(0)
        idle()
        val banners = listOf("Treasure Spin", "Dragon Fishing")
        val hotAndNew = listOf("Dragon Fishing", "Golden Poker", "Rocket Crash", "Treasure Spin", "Neon Runner")
        val cards = listOf("Dragon Fishing", "Golden Poker", "Neon Runner", "Treasure Spin", "Rocket Crash", "Lucky Dice", "Ocean Quest", "Fortune Wheel")
        assertTrue("the banner shows a banner game", gamesShown(root).first() in banners)
        // After the banner entry come the Hot and New row, then the card list, in this exact
        // order.
        assertEquals(hotAndNew + cards, gamesShown(root).drop(1))
        val video = views(root).filterIsInstance<BannerVideoView>().first()
        // The player is a private field read by reflection; it stays null until the view creates
        // it.
        val player = BannerVideoView::class.java.getDeclaredField("player").apply { isAccessible = true }
        waitUntil("banner player") { player.get(video) != null }
        val videos = listOf("https://cdn.example/videos/treasure_spin.mp4", "https://cdn.example/videos/dragon_fishing.mp4")
        // Either banner game's video may play, matching either game shown in the banner.
        assertTrue((player.get(video) as ExoPlayer).currentMediaItem!!.localConfiguration!!.uri.toString() in videos)
        waitUntil("list saved") { cache.exists() }
        // The synced list is read back from the cache file by display name.
        assertEquals(GAMES, GameListCache.load(app)!!.map { it.displayName })
    }

    @Test
    fun searchFiltersByTextQuickFilterAndTagsAndGridModeIsKept() {
        useEnvironment(AppConfig.ENV_TEST)
        val root = screen(signIn("bob", "bob-pass-2"))
        syncedHome(root)
        tapText(root, "Search games...")
        val query = views(root).filterIsInstance<EditText>().single()
        // Mixed-case partial text still finds Neon Runner.
        query.setText("neon RUN")
        idle()
        assertEquals(listOf("Neon Runner"), gamesShown(recycler(root)))
        query.setText("no such game")
        idle()
        assertNotNull(findText(root, "No games found."))
        // The query is cleared so only the Fishing quick filter applies next.
        query.setText("")
        tapText(root, "Fishing")
        assertEquals(listOf("Ocean Quest", "Dragon Fishing"), gamesShown(recycler(root)))
        // A second tap on Fishing turns the filter off before the tag popup is used.
        tapText(root, "Fishing")
        tapText(root, "Tags")
        val popup = views(root).filterIsInstance<SearchTagFlowLayout>().single()
        assertEquals(listOf("Jackpot", "Casual", "Multiplayer", "Fast", "Classic"), texts(popup))
        // The chips are the popup's views after its first one.
        val chips = views(popup).drop(1)
        // Each chip ends inside the right padding, and each next chip is either further right or
        // on a lower row.
        assertTrue("chips laid out side by side inside the popup", chips.all { it.right <= popup.width - popup.paddingRight } &&
            chips.zipWithNext().all { (a, b) -> a.right < b.left || a.bottom < b.top })
        tapText(popup, "Multiplayer")
        tapText(root, "Confirm")
        assertEquals(listOf("Golden Poker", "Dragon Fishing"), gamesShown(recycler(root)))
        // G switches search to grid; after Cancel, home shows L, lays out as a grid and has the
        // mode saved in the current environment's preferences.
        tapText(root, "G")
        tapText(root, "Cancel")
        assertTrue("home takes the grid mode chosen on search", recycler(root).layoutManager is GridLayoutManager)
        assertNotNull(findText(root, "L"))
        assertTrue(EnvironmentPreferences.current(app).getBoolean("home_search_shared_grid_mode", false))
    }

    @Test
    fun logoClearsCachesAfterConfirmThenRefreshes() {
        // Home's banner skeleton asks for every frame: frames that moved the clock on their own
        // would let the toasts below pass unseen.
        ShadowChoreographer.setPaused(true)
        useEnvironment(AppConfig.ENV_TEST)
        val root = screen(signIn("bob", "bob-pass-2"))
        syncedHome(root)
        // A file in the image cache and one in the package directory, plus a cookie, give the
        // clear something to remove.
        val image = File(EnvironmentStorage.cacheDir(app, "game_images"), "old.png").apply { parentFile!!.mkdirs(); writeText("x") }
        val zip = File(EnvironmentStorage.filesDir(app, "offline-packages"), "old.zip").apply { parentFile!!.mkdirs(); writeText("x") }
        CookieManager.getInstance().setCookie("https://games.example", "session=1")
        tapImage(root, R.drawable.yomi_logo)
        tapText(dialogView(), "Cancel")
        // Cancel must leave both files in place.
        assertTrue("Cancel keeps the caches", image.exists() && zip.exists())
        tapImage(root, R.drawable.yomi_logo)
        assertNotNull(findText(dialogView(), "Clear Cache"))
        tapText(dialogView(), "Confirm")
        waitForText(root, "Cache cleared, refreshing data")
        // After the clear toast, both files and the cookie are gone, and the list then syncs
        // again.
        assertFalse(image.exists() || zip.exists())
        assertNull(CookieManager.getInstance().getCookie("https://games.example"))
        waitForText(root, "Game list synced")
    }
}
