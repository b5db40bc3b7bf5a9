/*
 * Checks ResourceRetryPolicy's retry schedule. Offline packages wait 1, 3 and 8 seconds and images
 * 1 and 3 seconds before retries run out. Countdowns round up to whole seconds, the stall timer
 * counts down from OFFLINE_STALL_TIMEOUT_MS, and only 408, 429 and 5xx statuses are retried.
 */
package com.velvonia.yomidemo.mgr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ResourceRetryPolicyTest {
    @Test
    fun delaysRunOutAfterTheirLastAttempt() {
        // A null delay means no further attempt; a negative attempt number also gets null.
        assertEquals(listOf(1_000L, 3_000L, 8_000L, null), (0..3).map { ResourceRetryPolicy.offlineDelayMs(it) })
        assertNull(ResourceRetryPolicy.offlineDelayMs(-1))
        assertEquals(listOf(1_000L, 3_000L, null), (0..2).map { ResourceRetryPolicy.imageDelayMs(it) })
    }

    @Test
    fun countdownsRoundUpAndStopAtZero() {
        // Arguments are the retry time, then now: 1,001 ms left rounds up to 2 seconds, exactly
        // 1,000 ms gives 1, and a retry time already past gives 0.
        assertEquals(2L, ResourceRetryPolicy.retrySeconds(11_001L, 10_000L))
        assertEquals(1L, ResourceRetryPolicy.retrySeconds(11_000L, 10_000L))
        assertEquals(0L, ResourceRetryPolicy.retrySeconds(9_000L, 10_000L))
        // Arguments are the last change, then now: 4,000 ms have passed since that change.
        assertEquals(ResourceRetryPolicy.OFFLINE_STALL_TIMEOUT_MS - 4_000L, ResourceRetryPolicy.offlineStallRemainingMs(10_000L, 14_000L))
        // A clock reading before the last change counts as no time passed.
        assertEquals(ResourceRetryPolicy.OFFLINE_STALL_TIMEOUT_MS, ResourceRetryPolicy.offlineStallRemainingMs(10_000L, 9_000L))
        // Sixty seconds after the change, the remaining time is 0 and not negative.
        assertEquals(0L, ResourceRetryPolicy.offlineStallRemainingMs(0L, 60_000L))
    }

    @Test
    fun onlyTimeoutsThrottlingAndServerErrorsAreRetried() {
        // The retryable set is 408, 429 and the range 500 to 599; 499 and 600 mark its edges.
        listOf(408, 429, 500, 503, 599).forEach { assertTrue("$it", ResourceRetryPolicy.isRetryableHttpStatus(it)) }
        listOf(200, 400, 401, 404, 499, 600).forEach { assertFalse("$it", ResourceRetryPolicy.isRetryableHttpStatus(it)) }
    }
}
