/*
 * The start command (README): Robolectric stands in for Android. It has already created the
 * manifest's application class (YomiApplication); this starts the stand-in servers, then the
 * launcher activity that the package manager resolves, lets the app run, and writes what the
 * screen shows to target/screen.png. Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
package com.velvonia.yomidemo

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        StandIn.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        val end = System.currentTimeMillis() + System.getProperty("start.seconds", "5").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${file.absolutePath}")
    }
}
