package com.fenbenix.mediaplayer.playback

import com.fenbenix.mediaplayer.data.History
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

/**
 * Keeps the most recent playback position for every recently played file so that playback
 * history remembers them all, not just the one playing right now.
 *
 * Updates are written to the database one batch at a time, in the order they were recorded.
 * [record] removes a file's old entry, so every file keeps its own position and writes stay
 * in call order. Anything recorded before awaiting [flush] is written by the time it returns.
 */
internal class OrderedHistory(
    scope: CoroutineScope,
    private val write: suspend (History) -> Unit,
    private val read: suspend (String) -> History?,
    private val clearDatabase: suspend () -> Unit,
    private val onFailure: (Exception) -> Unit = {}
) {
    // Insertion order is write order, and the first key is the least recently recorded file, which
    // is what eviction drops; guarded by synchronized(pending), not by gate.
    private val pending = LinkedHashMap<String, History>()
    private val gate = Mutex()
    // Conflated, so a burst of record calls leaves one wake, and the single flush it triggers
    // drains all of them.
    private val wake = Channel<Unit>(Channel.CONFLATED)

    init {
        scope.launch {
            for (ignored in wake) {
                try {
                    flush()
                } catch (error: CancellationException) {
                    throw error // Cancellation is not a failed write.
                } catch (error: Exception) {
                    // The loop keeps running after a failed write; requeued entries are next
                    // written when another record wakes it or a caller flushes.
                    onFailure(error)
                }
            }
        }
    }

    fun record(value: History) {
        synchronized(pending) {
            // Removing first moves the key to the end, because put on an existing key keeps its
            // old slot: with A then B pending, recording A again gives B, A.
            pending.remove(value.uri)
            pending[value.uri] = value
            // At 201 entries the oldest one is dropped.
            while (pending.size > MAX_TRACKED_FILES) pending.remove(pending.keys.first())
        }
        // Sent outside the lock; trySend on a conflated channel never suspends.
        wake.trySend(Unit)
    }

    private suspend fun drain() {
        // Snapshotting and clearing under the lock lets record keep adding while writes suspend.
        val batch = synchronized(pending) {
            val copy = pending.values.toList()
            pending.clear()
            copy
        }
        // With a batch of five where the third write throws, written is 2 and only items three to
        // five are requeued.
        var written = 0
        try {
            for (item in batch) {
                write(item)
                written++
            }
        } catch (error: Exception) {
            // Requeue the part that did not reach the database, then let anything recorded
            // while it was writing take precedence over it. Otherwise the next tick writes the
            // stale requeue after the newer position and resume lands on the older one.
            synchronized(pending) {
                val interrupted = pending.toMap()
                pending.clear()
                for (item in batch.drop(written)) pending[item.uri] = item
                for ((uri, item) in interrupted) {
                    pending.remove(uri)
                    pending[uri] = item
                }
                // The merge can push the count back over the cap.
                while (pending.size > MAX_TRACKED_FILES) pending.remove(pending.keys.first())
            }
            throw error
        }
    }

    /** Writes everything recorded so far before returning. */
    suspend fun flush() {
        gate.withLock { drain() }
    }

    /**
     * Returns the stored entry for [uri] with any position still waiting and not yet written
     * merged in, so the result never depends on the database having caught up.
     */
    suspend fun historyFor(uri: String): History? = gate.withLock {
        drain()
        val stored = read(uri)
        // Checked again because record can add entries while read suspends.
        val waiting = synchronized(pending) { pending[uri] } ?: return stored
        // Waiting duration 0 with stored 5000 yields 5000; a blank waiting mimeType takes the
        // stored one.
        waiting.copy(
            duration = waiting.duration.takeIf { it > 0 } ?: stored?.duration ?: 0L,
            mimeType = waiting.mimeType.ifBlank { stored?.mimeType.orEmpty() }
        )
    }

    /** Deletes all stored history and forgets anything recorded but not yet written. */
    suspend fun clear() = gate.withLock {
        // Holding gate keeps a drain from writing a snapshot into the database while it is being
        // cleared.
        clearDatabase()
        synchronized(pending) { pending.clear() }
    }

    companion object {
        private const val MAX_TRACKED_FILES = 200
    }
}
