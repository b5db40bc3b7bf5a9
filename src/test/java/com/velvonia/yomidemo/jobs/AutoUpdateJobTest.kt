/*
 * Tests the startup auto update. Version 1.3.0 is published before each test, and launching
 * downloads the APK into the cache and offers Install. Install first sends the user to the
 * unknown-sources setting; once the user returns with it allowed, Install starts an install
 * through the FileProvider. After each test, 1.2.9, this app's version, is published again, so
 * other tests see no update.
 */
package com.velvonia.yomidemo.jobs

import android.content.Intent
import android.provider.OpenableColumns
import android.provider.Settings
import android.widget.ProgressBar
import com.velvonia.yomidemo.AppTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AutoUpdateJobTest : AppTest() {
    @Before
    fun release() = publishUpdate(130, "1.3.0")

    @After
    fun withdraw() = publishUpdate(129, "1.2.9")

    @Test
    fun startupDownloadsTheNewerApkAndInstallsItThroughTheFileProviderOnceAllowed() {
        val controller = launch()
        val activity = controller.get()
        // Waits until the update dialog shows Install, which it offers once the download is done.
        waitUntil("update downloaded") { latestDialog()?.let { findText(it.window!!.decorView, "Install") } != null }
        val dialog = latestDialog()!!.window!!.decorView
        assertTrue(texts(dialog).containsAll(listOf("Current version: 1.2.9", "New version: 1.3.0")))
        assertEquals(100, views(dialog).filterIsInstance<ProgressBar>().single().progress)
        val apk = File(activity.cacheDir, "auto_update/YomiDemo.apk")
        // versionCode.txt beside the APK records which version was downloaded.
        assertEquals("130", File(apk.parentFile, "versionCode.txt").readText())

        // Installing from unknown sources is not allowed yet: the app sends the user to allow it.
        clickText(dialog, "Install")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.velvonia.yomidemo", settings.dataString)
        assertTrue(texts(dialog).any { it.startsWith("Please allow this app to install updates.") })

        // Allowed in settings, the user comes back: the pending install is offered again.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // On resume the dialog offers the pending install again.
        controller.pause().resume()
        assertTrue(texts(dialog).contains("Download complete.\nTap Install to update to 1.3.0."))
        clickText(dialog, "Install")
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.velvonia.yomidemo.fileprovider/auto_update/YomiDemo.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        // Read permission is granted so the installer can open the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The provider serves that URI from the downloaded file.
        app.contentResolver.query(install.data!!, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // The size the provider reports equals the downloaded file's length, so the URI maps
            // to that file.
            assertEquals(apk.length(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
    }
}
