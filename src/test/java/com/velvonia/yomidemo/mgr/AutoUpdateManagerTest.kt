/*
 * Checks how the app's update check treats an APK already in its cache. With version 130
 * published, a file whose marker reads 130 is offered for install unchanged, while one marked 129
 * is replaced by a new download. The published version is set before each test and set back to 129
 * afterwards.
 */
package com.velvonia.yomidemo.mgr

import com.velvonia.yomidemo.AppTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.After
import org.junit.Before
import org.junit.Test

class AutoUpdateManagerTest : AppTest() {
    @Before
    fun release() = publishUpdate(130, "1.3.0")

    @After
    fun withdraw() = publishUpdate(129, "1.2.9")

    /**
     * Seeds the auto_update cache with an APK file and a version marker, then launches the app
     * until the Install dialog appears. It returns the APK's contents, and in both cases the
     * marker must read 130 afterwards.
     */
    private fun offeredApk(marker: String): String {
        val dir = File(app.cacheDir, "auto_update").apply { mkdirs() }
        File(dir, "YomiDemo.apk").writeText("kept download")
        File(dir, "versionCode.txt").writeText(marker)
        val controller = launch()
        waitUntil("install offered") { latestDialog()?.let { findText(it.window!!.decorView, "Install") } != null }
        controller.pause().stop().destroy()
        assertEquals("130", File(dir, "versionCode.txt").readText())
        // ISO_8859_1 maps each byte to one char, so a downloaded binary reads without decoding
        // errors and can be compared with the seeded text.
        return File(dir, "YomiDemo.apk").readText(Charsets.ISO_8859_1)
    }

    @Test
    fun aDownloadOfTheNewVersionIsOfferedAsItIsAndAnOlderOneIsDownloadedAgain() {
        assertEquals("kept download", offeredApk("130"))
        assertNotEquals("kept download", offeredApk("129"))
    }
}
