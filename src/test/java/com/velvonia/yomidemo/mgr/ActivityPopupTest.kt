/*
 * Checks ActivityPopup.hasEnded against its endAt text. The three forms in the first test name one
 * instant in different offsets, and the popup counts as ended from that millisecond on. Text that
 * does not parse as a full timestamp with an offset, including a bare date or month 13, is never
 * ended, even in 2100.
 */
package com.velvonia.yomidemo.mgr

import java.time.Instant
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ActivityPopupTest {
    private fun popup(endAt: String) = ActivityPopup(1, "A", "https://cdn.example/a.png", "https://activity.example/a", false, false, endAt)

    @Test
    fun endsAtItsEndInstantWhateverTheOffset() {
        val end = Instant.parse("2030-01-01T00:00:00.500Z").toEpochMilli()
        for (endAt in listOf("2030-01-01T00:00:00.500Z", "2030-01-01T08:00:00.500+08:00", "2029-12-31T19:00:00.500-05:00")) {
            assertFalse(endAt, popup(endAt).hasEnded(end - 1))
            assertTrue(endAt, popup(endAt).hasEnded(end))
            assertTrue(endAt, popup(endAt).hasEnded(end + 1))
        }
    }

    @Test
    fun anEndThatCannotBeReadNeverEnds() {
        for (endAt in listOf("", "soon", "2030-01-01", "2030-13-01T00:00:00Z")) {
            assertFalse(endAt, popup(endAt).hasEnded(Instant.parse("2100-01-01T00:00:00Z").toEpochMilli()))
        }
    }
}
