/*
 * Runs GameListMgr against the server, with a one-thread IO executor that counts the tasks handed
 * to it and the main looper for callbacks. A new manager starts from the offline list G001 to
 * G009. A sync with a bad token leaves that list as it is. A good sync replaces it with the nine
 * fetched games and saves them to GameListCache, so a fresh manager loads them, and paging stops
 * because the page came back short. resetPagination discards an answer that is still on its way.
 */
package com.velvonia.yomidemo.mgr

import android.os.Handler
import android.os.Looper
import com.velvonia.yomidemo.AppTest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GameListMgrTest : AppTest() {
    /** The IO thread, counting the work handed to it. */
    private val io = object : ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, LinkedBlockingQueue()) {
        var tasks = 0
        override fun execute(command: Runnable) { tasks += 1; super.execute(command) }
    }
    private val main = Handler(Looper.getMainLooper())
    private val offline = (1..9).map { "G00$it" }
    private val torvavik = listOf(
        "treasure_spin", "dragon_fishing", "rocket_crash", "golden_poker", "neon_runner",
        "lucky_dice", "ocean_quest", "fortune_wheel", "stadium_live",
    )

    /**
     * Signs in again on each call, so every use gets a new token.
     */
    private fun token() = NetReqMgr.loginWithPassword("bob", "bob-pass-2").accessToken!!

    /**
     * Turns the callback into a blocking call by polling for up to 30 seconds until the result is
     * set.
     */
    private fun GameListMgr.syncNow(token: String): GameListMgr.SyncResult {
        var result: GameListMgr.SyncResult? = null
        sync(token) { result = it }
        waitUntil("sync", 30_000) { result != null }
        return result!!
    }

    @Test
    fun aFailedSyncKeepsTheListAndAGoodOneReplacesSavesAndEndsPagingOnAShortPage() {
        val games = GameListMgr(app, io, main)
        assertEquals(offline, games.games.map { it.name })
        val failed = games.syncNow("not-a-token")
        assertFalse(failed.sdkSuccess)
        assertEquals("Authorization expired: the token is invalid", failed.authenticationErrorMessage)
        assertEquals(offline, games.games.map { it.name })

        assertTrue(games.syncNow(token()).sdkSuccess)
        assertEquals(torvavik, games.games.map { it.name })
        // getPublishedGames leaves out one of the nine games.
        assertEquals(8, games.getPublishedGames().size)
        // The save runs on the IO thread after the callback, so this waits until every counted
        // task has finished and the file loads.
        waitUntil("cache saved") { io.completedTaskCount == io.tasks.toLong() && GameListCache.load(app) != null }
        assertEquals(torvavik, GameListMgr(app, io, main).games.map { it.name })

        val requests = io.tasks
        // After a short page, loadMore must neither call back nor queue a request; the unchanged
        // task count shows that none went out.
        games.loadMore(token()) { throw AssertionError("no page after a short one") }
        assertEquals(requests, io.tasks)
    }

    @Test
    fun anAnswerArrivingAfterResetIsDropped() {
        val games = GameListMgr(app, io, main)
        var answered = false
        games.sync(token()) { answered = true }
        games.resetPagination()
        // Waiting for an empty task drains the sync request queued before it on the single thread;
        // idle then runs any callback that was posted to the main looper.
        io.submit {}.get(30, TimeUnit.SECONDS)
        idle()
        assertFalse(answered)
        assertEquals(offline, games.games.map { it.name })
    }
}
