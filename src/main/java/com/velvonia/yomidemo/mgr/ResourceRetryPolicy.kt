package com.velvonia.yomidemo.mgr

/** Helpers for media/image retry decisions. */
object ResourceRetryPolicy {
    const val OFFLINE_STALL_TIMEOUT_MS = 15_000L

    private val offlineDelaysMs = longArrayOf(1_000L, 3_000L, 8_000L)
    private val imageDelaysMs = longArrayOf(1_000L, 3_000L)

    /**
     * attempt is zero-based. This returns null past the three delays, or for a negative attempt.
     */
    fun offlineDelayMs(attempt: Int): Long? = offlineDelaysMs.getOrNull(attempt)

    fun imageDelayMs(attempt: Int): Long? = imageDelaysMs.getOrNull(attempt)

    /** Returns rounded-up seconds between two elapsed-time deadlines. */
    fun retrySeconds(retryAtElapsedRealtime: Long, nowElapsedRealtime: Long): Long {
        // For example, 1001 ms left gives 2 s. A deadline already passed gives 0.
        return ((retryAtElapsedRealtime - nowElapsedRealtime + 999L) / 1_000L).coerceAtLeast(0L)
    }

    /**
     * Remaining time of the offline stall timeout since the last change;
     * a negative elapsed time counts as zero.
     */
    fun offlineStallRemainingMs(lastChangeElapsedRealtime: Long, nowElapsedRealtime: Long): Long {
        val elapsed = (nowElapsedRealtime - lastChangeElapsedRealtime).coerceAtLeast(0L)
        return (OFFLINE_STALL_TIMEOUT_MS - elapsed).coerceAtLeast(0L)
    }

    fun isRetryableHttpStatus(statusCode: Int): Boolean {
        // 408 is request timeout, 429 is too many requests, plus any 5xx.
        return statusCode == 408 || statusCode == 429 || statusCode in 500..599
    }
}
