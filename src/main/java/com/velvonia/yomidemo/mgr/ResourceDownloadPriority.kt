/*
 * Tracks two counters under one lock, active media downloads and active package priorities, and
 * notifies listeners only when either counter moves between zero and non-zero. Each such
 * transition increments a sequence number that is carried in the published State. Listeners are
 * called outside the lock with a snapshot of the listener set. Start and finish calls are expected
 * in pairs.
 */
package com.velvonia.yomidemo.mgr

object ResourceDownloadPriority {
    data class State(
        val mediaActive: Boolean,
        val packagePriorityActive: Boolean,
        val sequence: Long
    )

    private val lock = Any()
    private val listeners = LinkedHashSet<(State) -> Unit>()
    private var activeMediaDownloads = 0
    private var activePackagePriorities = 0
    private var sequence = 0L

    fun mediaDownloadStarted() {
        val notification = synchronized(lock) {
            activeMediaDownloads += 1
            // Only a 0→1 change counts as a transition. A second concurrent start raises the count
            // to 2 and notifies no one.
            transitionLocked(activeMediaDownloads == 1)
        }
        notifyListeners(notification)
    }

    fun mediaDownloadFinished() {
        val notification = synchronized(lock) {
            // An unmatched finish returns from the whole function without notifying, so the count
            // never goes negative.
            if (activeMediaDownloads <= 0) return
            activeMediaDownloads -= 1
            transitionLocked(activeMediaDownloads == 0)
        }
        notifyListeners(notification)
    }

    fun isMediaDownloadActive(): Boolean = synchronized(lock) {
        activeMediaDownloads > 0
    }

    fun packagePriorityStarted() {
        val notification = synchronized(lock) {
            activePackagePriorities += 1
            transitionLocked(activePackagePriorities == 1)
        }
        notifyListeners(notification)
    }

    fun packagePriorityFinished() {
        val notification = synchronized(lock) {
            if (activePackagePriorities <= 0) return
            activePackagePriorities -= 1
            transitionLocked(activePackagePriorities == 0)
        }
        notifyListeners(notification)
    }

    fun isPackagePriorityActive(): Boolean = synchronized(lock) {
        activePackagePriorities > 0
    }

    /**
     * Registers the listener and reads the state under the same lock, so no transition can slip
     * between the two; re-adding the same listener keeps a single entry.
     */
    fun addListener(listener: (State) -> Unit): State = synchronized(lock) {
        listeners.add(listener)
        State(activeMediaDownloads > 0, activePackagePriorities > 0, sequence)
    }

    fun removeListener(listener: (State) -> Unit) {
        synchronized(lock) { listeners.remove(listener) }
    }

    private fun transitionLocked(changed: Boolean): Pair<State, List<(State) -> Unit>>? {
        if (!changed) return null
        sequence += 1L
        // The listener list is copied while locked, so listeners can be called after the lock is
        // released and may add or remove listeners meanwhile.
        return State(activeMediaDownloads > 0, activePackagePriorities > 0, sequence) to listeners.toList()
    }

    private fun notifyListeners(notification: Pair<State, List<(State) -> Unit>>?) {
        // A throwing listener does not stop the rest. Because delivery happens outside the lock,
        // notifications can arrive out of order; `sequence` shows which is newer.
        notification?.let { (state, snapshot) ->
            snapshot.forEach { listener -> runCatching { listener(state) } }
        }
    }
}
