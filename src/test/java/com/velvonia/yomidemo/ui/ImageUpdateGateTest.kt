/*
 * Checks ImageUpdateGate, which runs an update at once unless it is paused. While paused, an
 * update tied to a shown view still runs at once and drops whatever was held under its key. An
 * update tied to a hidden view or to no view is held instead, keeping only the latest per key.
 * resume runs the held updates, flushVisible runs only those whose view has since come on screen,
 * and clear drops the rest.
 */
package com.velvonia.yomidemo.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageUpdateGateTest {
    /**
     * setup takes the activity through to resumed, so its views can be laid out and shown.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val onScreen = View(activity)
    private val offScreen = View(activity).apply { visibility = View.GONE }
    private val ran = mutableListOf<String>()
    private val gate = ImageUpdateGate()

    init {
        activity.setContentView(FrameLayout(activity).apply {
            addView(onScreen, FrameLayout.LayoutParams(100, 100))
            addView(offScreen, FrameLayout.LayoutParams(100, 100))
        })
        // Idling the main looper completes layout, so onScreen counts as shown before any test
        // starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pausedGateDefersOffScreenUpdatesKeepingTheLatestPerKeyUntilResume() {
        gate.run("a") { ran += "a" }
        gate.pause()
        gate.run("b", offScreen) { ran += "b1" }
        gate.run("c") { ran += "c1" }
        gate.run("d") { ran += "d" }
        gate.run("b", offScreen) { ran += "b2" }
        gate.run("c", onScreen) { ran += "c2" }
        // b1 was replaced by b2, and c1 was dropped when c2 ran at once.
        assertEquals(listOf("a", "c2"), ran)
        gate.resume()
        // Held updates run in the order their keys were first queued: b before d, even though b2
        // came after d.
        assertEquals(listOf("a", "c2", "b2", "d"), ran)
    }

    @Test
    fun flushVisibleRunsOnlyUpdatesWhoseViewCameOnScreenAndClearDropsTheRest() {
        gate.pause()
        gate.run("b", offScreen) { ran += "b" }
        gate.run("c") { ran += "c" }
        // Nothing runs yet: the keyless update has no view to check, and offScreen is still gone.
        gate.flushVisible()
        assertEquals(emptyList<String>(), ran)
        offScreen.visibility = View.VISIBLE
        // Idle again so the visibility change is laid out before the next flush.
        shadowOf(Looper.getMainLooper()).idle()
        gate.flushVisible()
        assertEquals(listOf("b"), ran)
        gate.clear()
        gate.resume()
        // clear dropped c, so resume has nothing left to run.
        assertEquals(listOf("b"), ran)
    }
}
