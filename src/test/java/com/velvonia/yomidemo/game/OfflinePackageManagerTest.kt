/*
 * Runs OfflinePackageManager through its phases against packages served at cdn.example: a failure
 * that waits to retry, pausing and resuming, waiting for a validated network, yielding to media
 * downloads, and refusing a zip entry that escapes its folder. Each test fills name and url,
 * through register or directly, and status and the @After release use them. @Before clears stored
 * packages and undoes any pause, so every test starts with nothing downloaded.
 */
package com.velvonia.yomidemo.game

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import com.velvonia.yomidemo.AppTest
import com.velvonia.yomidemo.game.OfflinePackageManager.Phase
import com.velvonia.yomidemo.mgr.EnvironmentStorage
import com.velvonia.yomidemo.mgr.NetworkStateMonitor
import com.velvonia.yomidemo.mgr.ResourceDownloadPriority
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Packages as the launch dialogs ask for them (prioritized), served by the stand-in, whose URL marks make them fail once or trickle in. */
class OfflinePackageManagerTest : AppTest() {
    /**
     * Every status the listener passes, in order; tests read it after idle().
     */
    private val heard = mutableListOf<OfflinePackageManager.Status>()
    private val listener: (OfflinePackageManager.Status) -> Unit = { heard += it }
    private var name = ""
    private var url = ""

    private fun register(game: String, mark: String) {
        name = game
        // A random value makes each URL unique, so no state kept for an earlier URL can match it.
        url = "https://cdn.example/packages/$game.zip?$mark=${UUID.randomUUID()}"
        OfflinePackageManager.addListener(name, url, listener)
        // The listener is added before prioritize, so the first DOWNLOADING status is heard.
        OfflinePackageManager.prioritize(app, name, url)
    }

    private fun status() = OfflinePackageManager.status(app, name, url)

    @Before
    fun noPackages() {
        OfflinePackageManager.clearAll(app)
        OfflinePackageManager.resumeAll()
    }

    @After
    fun release() {
        // Release and removal use the name and url this test last set.
        OfflinePackageManager.releasePriority(name, url)
        OfflinePackageManager.removeListener(name, url, listener)
        OfflinePackageManager.resumeAll()
    }

    @Test
    fun aFailedDownloadWaitsToRetryThenIsReadyOnRetry() {
        register("ocean_quest", "fail-first")
        waitUntil("retry wait") { status().phase == Phase.RETRY_WAIT }
        // The failed attempt's message is the HTTP status, and its retry time lies ahead on the
        // elapsed-realtime clock.
        assertEquals("HTTP 503", status().message)
        assertTrue(status().retryAtElapsedRealtime > SystemClock.elapsedRealtime())

        // Waited for without moving the clock, so the automatic retry never comes due: this is retry's.
        OfflinePackageManager.retry(app, name, url)
        val end = System.currentTimeMillis() + 15_000
        // check throws with the last status once 15 seconds pass; the sleep runs only after a
        // check that passed.
        while (!status().isReady) check(System.currentTimeMillis() < end) { "not ready: ${status()}" }.also { Thread.sleep(20) }
        assertTrue(OfflinePackageManager.readyIndexFile(app, name, url)!!.readText().contains("Ocean Quest"))
        idle()
        // Repeats in a row are dropped, so many DOWNLOADING percent updates count as one. The list
        // then shows only changes of phase, with IDLE between the retry wait and the second
        // download.
        val phases = heard.map { it.phase }
        assertEquals(
            listOf(Phase.DOWNLOADING, Phase.RETRY_WAIT, Phase.IDLE, Phase.DOWNLOADING, Phase.EXTRACTING, Phase.READY),
            phases.filterIndexed { i, phase -> i == 0 || phases[i - 1] != phase },
        )
    }

    @Test
    fun pauseAllStopsADownloadThatResumeAllContinues() {
        register("dragon_fishing", "slow")
        // Waits for a percent above zero so some bytes are stored before the pause.
        waitUntil("download under way") { status().phase == Phase.DOWNLOADING && status().percent > 0 }
        OfflinePackageManager.pauseAll()
        val paused = status()
        // pauseAll reports IDLE rather than a phase of its own.
        assertEquals(Phase.IDLE, paused.phase)
        // The stand-in sends a piece every third of a second: none is taken while paused.
        Thread.sleep(700)
        idle()
        // The whole status, percent included, still equals the one read right after pausing.
        assertEquals(paused, status())

        // Cleared so the first DOWNLOADING status with a percent above zero found below comes from
        // after the resume.
        heard.clear()
        OfflinePackageManager.resumeAll()
        waitUntil("ready") { status().isReady }
        idle()
        // The download goes on from the part it had, not from the start.
        assertTrue(heard.toString(), heard.first { it.phase == Phase.DOWNLOADING && it.percent > 0 }.percent > paused.percent)
    }

    @Test
    fun aPackageWaitsForTheNetwork() {
        // Like AppTest.goOnline except that VALIDATED is optional; refresh makes
        // NetworkStateMonitor read the new capabilities at once.
        fun network(validated: Boolean) {
            val connectivity = app.getSystemService(ConnectivityManager::class.java)
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
            NetworkStateMonitor.refresh()
        }
        network(validated = false)
        register("golden_poker", "fresh")
        // Read right after prioritize with no waiting, so the phase is set at once when the
        // network is not validated.
        assertEquals(Phase.WAITING_FOR_NETWORK, status().phase)
        network(validated = true)
        waitUntil("ready") { status().isReady }
    }

    @Test
    fun aPackageWaitsForMediaDownloadsUnlessPrioritized() {
        // Marks a media download as running; the finally always ends it so later tests are not
        // held back.
        ResourceDownloadPriority.mediaDownloadStarted()
        try {
            name = "treasure_spin"
            url = "https://cdn.example/packages/treasure_spin.zip"
            // Neither registered nor prioritized, the package stays IDLE while a media download
            // runs.
            assertEquals(Phase.IDLE, status().phase)
            OfflinePackageManager.prioritize(app, name, url)
            // prioritize starts it at once despite the running media download.
            assertEquals(Phase.DOWNLOADING, status().phase)
            waitUntil("ready") { status().isReady }
        } finally {
            ResourceDownloadPriority.mediaDownloadFinished()
        }
    }

    @Test
    fun aZipEntryThatWouldLandOutsideItsFolderIsRefused() {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            out.putNextEntry(ZipEntry("index.html")).also { out.write("<html></html>".toByteArray()) }
            // An entry whose name climbs out of the extraction folder.
            out.putNextEntry(ZipEntry("../escaped.txt")).also { out.write("x".toByteArray()) }
        }
        name = "unsafe_game"
        url = "https://cdn.example/packages/unsafe_game.zip"
        // A PUT to the package URL publishes these bytes as the package before it is requested.
        val publish = Request.Builder().url(url).put(zip.toByteArray().toRequestBody()).build()
        OkHttpClient().newCall(publish).execute().use { check(it.isSuccessful) }
        OfflinePackageManager.prioritize(app, name, url)
        waitUntil("failed") { status().phase == Phase.FAILED }
        assertTrue(status().message.startsWith("Unsafe zip entry"))
        val packages = EnvironmentStorage.filesDir(app, "offline-packages")
        // Checks both inside the package store and one level above it, where the entry would land.
        assertTrue(packages.walk().none { it.name == "escaped.txt" } && !File(packages.parentFile, "escaped.txt").exists())
        // A failed package has no index file to serve.
        assertNull(OfflinePackageManager.readyIndexFile(app, name, url))
    }
}
