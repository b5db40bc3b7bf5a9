/*
 * Holds one activity popup entry and decides from its end time whether it has expired.
 */
package com.velvonia.yomidemo.mgr

import kotlin.time.Instant

data class ActivityPopup(
    val id: Long,
    val name: String,
    val imageUrl: String,
    val pageUrl: String,
    val read: Boolean,
    val dismissed: Boolean,
    private val endAt: String,
) {
    private val endTime: Instant? = Instant.parseOrNull(endAt)

    fun hasEnded(nowMillis: Long = System.currentTimeMillis()): Boolean {
        // A missing or unparseable endAt means the popup never ends.
        val end = endTime ?: return false
        return Instant.fromEpochMilliseconds(nowMillis) >= end
    }
}
