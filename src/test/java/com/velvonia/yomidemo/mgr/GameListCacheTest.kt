/*
 * Checks GameListCache, which keeps the game list as JSON in games_v1.json under the environment's
 * game_list cache folder. Saving and then loading gives back equal games, including null video and
 * tag fields. An empty list is refused and the stored one is kept. Loading a file that is cut
 * short, has another schemaVersion or holds no games returns null and deletes the file, so a bad
 * cache is read at most once.
 */
package com.velvonia.yomidemo.mgr

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.torvavik.GameInfo

@RunWith(RobolectricTestRunner::class)
class GameListCacheTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same path the cache writes to, so tests can plant damaged contents directly.
     */
    private val file get() = File(EnvironmentStorage.cacheDir(app, "game_list"), "games_v1.json")

    /**
     * Only the name, video URL and the two list arguments vary; null for both lists checks that
     * nulls survive a round trip.
     */
    private fun game(name: String, video: String?, tags: List<String>?) = GameInfo(
        "org", name, "2025-01-01", name.uppercase(), "https://cdn.example/$name.png", null, null, video, null,
        tags, tags, 1, null, null, true, null, false, "detail", "description", "Hot", listOf("portrait"),
        emptyList(), "https://games.example/$name/", 3, "Slots", "Published",
    )

    @Test
    fun savedGamesLoadBackAndAnEmptyListNeverReplacesThem() {
        val games = listOf(game("a", "https://cdn.example/a.mp4", listOf("Fast")), game("b", null, null))
        assertNull(GameListCache.load(app))
        assertEquals(true, GameListCache.save(app, games))
        // save returns false for an empty list and leaves the earlier save in place, as the next
        // load shows.
        assertEquals(false, GameListCache.save(app, emptyList()))
        assertEquals(games, GameListCache.load(app))
        GameListCache.clear(app)
        assertNull(GameListCache.load(app))
    }

    @Test
    fun unreadableOtherSchemaOrEmptyCachesLoadAsNothingAndAreDeleted() {
        // A fixed savedAt keeps the encoded text predictable enough for the string replacements
        // below.
        val saved = GameListCache.encode(listOf(game("a", null, listOf("Fast"))), savedAt = 1)
        // In order: truncated JSON, a schemaVersion of 2, and a valid schema-1 file with an empty
        // games array.
        for (bad in listOf("{\"schemaVersion\":1,", saved.replace("\"schemaVersion\":1", "\"schemaVersion\":2"),
            """{"schemaVersion":1,"savedAt":1,"games":[]}""")) {
            file.parentFile!!.mkdirs()
            file.writeText(bad)
            assertNull(bad, GameListCache.load(app))
            assertFalse(bad, file.exists())
        }
        // An older cache holding list fields as comma-separated text still reads.
        val old = saved.replace("\"mode\":[\"portrait\"]", "\"mode\":\"portrait, landscape\"")
        // The text is split at commas and each entry trimmed into the list.
        assertEquals(listOf("portrait", "landscape"), GameListCache.decode(old)!!.single().mode)
    }
}
