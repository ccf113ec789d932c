/*
 * Keeps the current playback checkpoint in memory and writes it to an atomic file in the no-backup
 * directory on a background coroutine, and forwards history calls to OrderedHistory backed by the
 * media database. save updates memory at once, tags the value with a rising revision and hands it
 * to a conflated channel, so a single writer loop persists only the newest pending checkpoint.
 * flush waits for history and for the writer to reach the revision current at call time, and read
 * prefers memory once any save has happened.
 */
package com.fenbenix.mediaplayer.playback

import android.content.Context
import android.util.AtomicFile
import android.util.Log

import com.fenbenix.mediaplayer.data.History
import com.fenbenix.mediaplayer.data.MediaDatabase
import com.fenbenix.mediaplayer.security.AndroidSecretCodec

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel

class PlaybackPersistence private constructor(context: Context) {
    private val store = CheckpointFile(
        AtomicFile(File(context.noBackupFilesDir, "playback.v1")),
        AndroidSecretCodec(context),
    )
    private val app = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val revision = AtomicLong()
    /**
     * Conflated, so while the writer is busy a newer Update replaces the queued one: intermediate
     * checkpoints can be skipped, but the most recent one is the one left to write.
     */
    private val writes = Channel<Update>(Channel.CONFLATED)
    private val history = OrderedHistory(
        scope,
        { MediaDatabase.get(app).media().record(it) },
        { MediaDatabase.get(app).media().historyFor(it) },
        { MediaDatabase.get(app).media().clearHistory() },
        { Log.w("TNPlayer", "Playback history could not be saved") },
    )
    @Volatile private var latest: PlaybackCheckpoint? = null
    /**
     * Set by the first save, even save(null), after which read returns the in-memory value and no
     * longer reads the file in this process.
     */
    @Volatile private var hasMemory = false
    @Volatile private var persistedRevision = 0L

    init {
        // Single writer: persists the newest checkpoint and records which revision reached disk.
        scope.launch {
            for (update in writes) try {
                store.write(update.checkpoint)
                persistedRevision = update.revision
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                Log.w("TNPlayer", "Playback checkpoint could not be saved")
            }
        }
    }

    fun recordHistory(value: History) = history.record(value)

    suspend fun historyFor(uri: String) = history.historyFor(uri)

    suspend fun flushHistory() = history.flush()

    suspend fun clearHistory() = history.clear()

    fun save(value: PlaybackCheckpoint?) {
        latest = value
        hasMemory = true
        // Three quick saves get revisions 1, 2 and 3, and the writer may only ever see 3, which
        // still satisfies a flush waiting for 1 or 2.
        writes.trySend(Update(value, revision.incrementAndGet()))
    }

    suspend fun flush() {
        val target = revision.get()
        withTimeout(10_000) {
            history.flush()
            // Polls every 20 ms, and withTimeout throws if history and this wait together take
            // longer than 10 seconds.
            while (persistedRevision < target) delay(20)
        }
    }

    suspend fun read(): PlaybackCheckpoint? = withContext(Dispatchers.IO) {
        if (hasMemory) latest else store.read()
    }

    private data class Update(
        val checkpoint: PlaybackCheckpoint?,
        val revision: Long,
    )

    companion object {
        @Volatile private var instance: PlaybackPersistence? = null

        fun get(context: Context): PlaybackPersistence = instance ?: synchronized(this) {
            instance ?: PlaybackPersistence(context.applicationContext).also { instance = it }
        }
    }
}
