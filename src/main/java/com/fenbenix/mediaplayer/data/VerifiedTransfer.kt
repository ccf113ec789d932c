/*
 * Copies a backend's source into a new target while computing a SHA-256 hash, then reads the
 * target back and checks that the length and hash match before committing it. For a move, the
 * source is hashed again after the commit and is deleted only if it still matches the copy. Any
 * failure before the commit aborts the target, and errors from that cleanup are attached to the
 * failure as suppressed. Cancellation is checked on every buffer and between phases.
 */
package com.fenbenix.mediaplayer.data

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object VerifiedTransfer {
    /**
     * Reads input to its end in 64 KiB chunks, writing each chunk to output when one is given, and
     * returns the total byte count with the SHA-256 digest.
     */
    private suspend fun digest(
        input: InputStream,
        output: OutputStream?,
        phase: String,
        total: Long,
        progress: (TransferProgress) -> Unit,
    ): Pair<Long, ByteArray> {
        val hash = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var done = 0L
        var lastReport = 0L
        while (true) {
            currentCoroutineContext().ensureActive()
            val read = input.read(buffer)
            if (read < 0) break
            // A zero-length read is not end of stream, so the loop reads again without counting
            // anything.
            if (read == 0) continue
            output?.write(buffer, 0, read)
            hash.update(buffer, 0, read)
            done += read
            val now = System.nanoTime()
            // Byte-accurate but UI-rate throttled: at most ten updates per second.
            if (now - lastReport > 100_000_000L) {
                progress(TransferProgress(phase, done, total))
                lastReport = now
            }
        }
        // This final report is always sent, so the exact total reaches the listener even when the
        // throttle skipped the last chunk.
        progress(TransferProgress(phase, done, total))
        return done to hash.digest()
    }

    suspend fun run(
        backend: TransferBackend,
        move: Boolean,
        progress: (TransferProgress) -> Unit = {},
    ): TransferResult {
        var targetCommitted = false
        try {
            // Each stream is closed before the next phase opens another one.
            val copy = backend.openSource().use { source ->
                backend.createTarget().use { target ->
                    digest(source, target, "Copying", backend.expectedLength, progress)
                }
            }
            // A negative expectedLength skips this check; for example, an expected length of 1000
            // with 990 bytes copied fails here.
            if (backend.expectedLength >= 0 && copy.first != backend.expectedLength) {
                throw IllegalStateException("The source changed or could not be read completely. Original retained.")
            }
            val readBack = backend.openTarget().use { target ->
                digest(target, null, "Verifying", copy.first, progress)
            }
            // The read-back must match the copy in both byte count and digest.
            if (copy.first != readBack.first || !MessageDigest.isEqual(copy.second, readBack.second)) {
                throw IllegalStateException("Destination verification failed. Original retained.")
            }
            currentCoroutineContext().ensureActive()
            backend.commit()
            // Once this is set, the catch block no longer calls abort.
            targetCommitted = true
            // The target is committed and is no longer aborted on failure. On a move the source
            // is only deleted if its content still matches what was copied.
            currentCoroutineContext().ensureActive()
            if (!move) return TransferResult(copy.first, false)

            val sourceStillMatches = try {
                val stable = backend.openSource().use { source ->
                    digest(source, null, "Rechecking source", copy.first, progress)
                }
                stable.first == copy.first && MessageDigest.isEqual(stable.second, copy.second)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                false
            }
            currentCoroutineContext().ensureActive()
            // Because of short-circuit evaluation, deleteSource is called only when the recheck
            // matched.
            return TransferResult(copy.first, sourceStillMatches && backend.deleteSource())
        } catch (failure: Throwable) {
            if (!targetCommitted) {
                try {
                    backend.abort()
                } catch (cleanup: Exception) {
                    failure.addSuppressed(cleanup)
                }
            }
            throw failure
        }
    }
}
