/*
 * Defers UI update lambdas while paused, keyed so that only the latest update per key is kept. run
 * executes an update at once unless the gate is paused and its view is off screen. Deferred
 * entries tied to a view are retried through flushVisible on the next animation frame, and resume
 * runs whatever is left in insertion order.
 */
package com.velvonia.yomidemo.ui

import android.graphics.Rect
import android.view.View

class ImageUpdateGate {

    private data class PendingUpdate(
        val visibleView: View?,
        val update: () -> Unit
    )

    private val pending = linkedMapOf<Any, PendingUpdate>()

    var paused = false
        private set

    fun pause() {
        paused = true
    }

    fun resume() {
        if (!paused && pending.isEmpty()) {
            return
        }
        paused = false
        flush()
    }

    fun run(key: Any, visibleView: View? = null, update: () -> Unit) {
        // While paused, a null view also counts as not shown, so such updates wait for resume.
        val shouldUseViewportGate = paused && visibleView?.let(::isShownOnScreen) != true
        if (shouldUseViewportGate) {
            pending[key] = PendingUpdate(visibleView, update)
            if (visibleView != null) {
                visibleView.postOnAnimation {
                    flushVisible()
                }
            }
            return
        }
        pending.remove(key)
        update()
    }

    fun flushVisible() {
        if (!paused || pending.isEmpty()) {
            return
        }
        val visibleUpdates = mutableListOf<() -> Unit>()
        val iterator = pending.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.value.visibleView?.let(::isShownOnScreen) == true) {
                visibleUpdates.add(entry.value.update)
                iterator.remove()
            }
        }
        // Updates run only after the loop ends, so one that calls run or clear does not change the
        // map mid-iteration.
        visibleUpdates.forEach { it.invoke() }
    }

    fun clear() {
        pending.clear()
    }

    private fun flush() {
        val updates = pending.values.map { it.update }
        pending.clear()
        updates.forEach { it.invoke() }
    }

    private fun isShownOnScreen(view: View): Boolean {
        if (!view.isShown || view.width <= 0 || view.height <= 0) {
            return false
        }
        val bounds = Rect()
        return view.getGlobalVisibleRect(bounds) && bounds.width() > 0 && bounds.height() > 0
    }
}
