/*
 * Checks the two counters in ResourceDownloadPriority, one for media downloads and one for package
 * priority, and the listeners told of their state. A listener hears only when a counter goes from
 * zero to one or back to zero. Events arrive in sequence order, after the state that addListener
 * returned. A listener that throws does not stop the others, and a removed listener hears nothing
 * more.
 */
package com.velvonia.yomidemo.mgr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A plain JVM test: outside Robolectric's sandbox, ResourceDownloadPriority is this test's own, with both counts at zero. */
class ResourceDownloadPriorityTest {
    @Test
    fun listenersHearOnlyWhenACountStartsOrEnds() {
        val heard = mutableListOf<ResourceDownloadPriority.State>()
        val listener: (ResourceDownloadPriority.State) -> Unit = { heard += it }
        ResourceDownloadPriority.addListener { error("a failing listener") }
        // addListener returns the current state, here with both counters idle.
        val initial = ResourceDownloadPriority.addListener(listener)
        assertFalse(initial.mediaActive || initial.packagePriorityActive)

        ResourceDownloadPriority.mediaDownloadStarted()
        // The second start raises the media count to two without an event; the next finish lowers
        // it to one, so media stays active.
        ResourceDownloadPriority.mediaDownloadStarted()
        ResourceDownloadPriority.packagePriorityStarted()
        ResourceDownloadPriority.mediaDownloadFinished()
        assertTrue(ResourceDownloadPriority.isMediaDownloadActive())
        ResourceDownloadPriority.mediaDownloadFinished()
        // Unmatched finishes are ignored: the counts stay at zero, so one start makes them active again.
        ResourceDownloadPriority.mediaDownloadFinished()
        ResourceDownloadPriority.packagePriorityFinished()
        ResourceDownloadPriority.packagePriorityFinished()
        assertFalse(ResourceDownloadPriority.isPackagePriorityActive())
        ResourceDownloadPriority.packagePriorityStarted()
        assertTrue(ResourceDownloadPriority.isPackagePriorityActive())

        // Trace: media starts (true, false), package starts (true, true), media ends (false,
        // true), package ends (false, false), package starts again (false, true).
        assertEquals(
            listOf(true to false, true to true, false to true, false to false, false to true),
            heard.map { it.mediaActive to it.packagePriorityActive },
        )
        assertEquals(heard.sortedBy { it.sequence }, heard)
        assertTrue(heard.first().sequence > initial.sequence)

        ResourceDownloadPriority.removeListener(listener)
        // This finish still changes the state, but the removed listener adds no event.
        ResourceDownloadPriority.packagePriorityFinished()
        assertEquals(5, heard.size)
    }
}
