/*
 * Covers the one-time move of data from the legacy yomi_demo preferences, and from the old cache
 * and files folders, into one environment's own preferences file and env/<name> folders. Each test
 * clears the migration flag by reflection and calls initialize again, as a new process would, then
 * checks where each value and file ended up. The first test follows a full move and shows that a
 * second start leaves later legacy data alone. The second shows that a file already at its
 * destination holds back the move until that file is gone.
 */
package com.velvonia.yomidemo.mgr

import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EnvironmentPreferencesTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Read on every access, so each check sees the file's current contents.
     */
    private val legacy get() = app.getSharedPreferences("yomi_demo", Context.MODE_PRIVATE)

    /** Migration runs once per process, and the application has run it already: start as a new process would. */
    private fun startNewProcess() {
        // Sets the static guard back to false through reflection; initialize then runs the
        // migration again instead of returning early.
        EnvironmentPreferences::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        EnvironmentPreferences.initialize(app)
    }

    /**
     * Writes a file under dir and creates its parent folders; by default the content is its own
     * relative path, so reading a moved file shows where it came from.
     */
    private fun file(dir: File, path: String, text: String = path) = File(dir, path).apply { parentFile!!.mkdirs(); writeText(text) }

    @Test
    fun legacyDataMovesIntoItsEnvironmentOnce() {
        // Clears the global store so that no stored app_env takes priority over the legacy value
        // Test.
        EnvironmentPreferences.global(app).edit().clear().commit()
        // One value of each preference type: ints, longs, booleans and string sets must all
        // survive the move.
        legacy.edit().putString("app_env", "Test").putString("last_login_account", "bob").putInt("width", 3)
            .putLong("at", 5L).putBoolean("grid", true).putStringSet("tags", setOf("a")).commit()
        // A key that already exists in the target environment, used to show which side wins a
        // clash.
        EnvironmentPreferences.forEnv(app, "Test").edit().putString("last_login_account", "alice").commit()
        file(app.cacheDir, "game_images/a.png")
        file(app.filesDir, "offline-packages/g/index.html")

        startNewProcess()
        assertEquals("Test", EnvironmentPreferences.activeEnv(app))
        // Test maps to yomi_demo_env_test here and to env/test for folders, both lower-cased.
        val test = app.getSharedPreferences("yomi_demo_env_test", Context.MODE_PRIVATE)
        // Keys already in the environment's file win; app_env stays global.
        assertEquals(mapOf("last_login_account" to "alice", "width" to 3, "at" to 5L, "grid" to true, "tags" to setOf("a")), test.all)
        // The legacy file ends up completely empty, app_env included.
        assertEquals(emptyMap<String, Any>(), legacy.all)
        assertEquals("game_images/a.png", File(app.cacheDir, "env/test/game_images/a.png").readText())
        assertEquals("offline-packages/g/index.html", File(app.filesDir, "env/test/offline-packages/g/index.html").readText())
        // The old folders are removed, not left behind empty.
        assertFalse(File(app.cacheDir, "game_images").exists() || File(app.filesDir, "offline-packages").exists())

        // Done once: later legacy data stays where it is.
        legacy.edit().putString("app_env", "Demo").putString("language", "Arabic").commit()
        startNewProcess()
        assertEquals("Test", EnvironmentPreferences.activeEnv(app))
        // Nothing from the second batch of legacy data reaches the Test file.
        assertFalse(test.contains("language"))
    }

    @Test
    fun aNameClashLeavesTheMigrationToTheNextStart() {
        // The stored global environment wins over the legacy one.
        EnvironmentPreferences.global(app).edit().clear().putString("app_env", "Demo").commit()
        legacy.edit().putString("app_env", "Test").putString("language", "Arabic").commit()
        // A legacy video whose destination already holds a file with the same relative path.
        file(app.cacheDir, "game_videos/v.mp4", "legacy")
        val clash = file(app.cacheDir, "env/demo/game_videos/v.mp4", "new")

        startNewProcess()
        val demo = EnvironmentPreferences.forEnv(app, "Demo")
        // The language value still reaches Demo, but the legacy app_env is kept, so the migration
        // counts as unfinished.
        assertEquals("Arabic", demo.getString("language", null))
        assertEquals("Test", legacy.getString("app_env", null))
        // The file already at the destination is not overwritten.
        assertEquals("new", clash.readText())

        clash.delete()
        startNewProcess()
        // With the clash gone, the next start moves the legacy file in and finishes, emptying the
        // legacy store and the old folder.
        assertEquals("legacy", clash.readText())
        assertTrue(legacy.all.isEmpty() && !File(app.cacheDir, "game_videos").exists())
        assertEquals("Demo", EnvironmentPreferences.activeEnv(app))
    }
}
