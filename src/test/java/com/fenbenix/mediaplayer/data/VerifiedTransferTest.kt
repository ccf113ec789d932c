/*
 * Drives VerifiedTransfer.run against an in-memory TransferBackend that records whether commit,
 * abort and deleteSource were called. The transfer copies the source, verifies by reading the
 * target back, rechecks the source, and only then commits and, for a move, deletes the source; a
 * short or corrupt copy must throw and abort without committing.
 */
package com.fenbenix.mediaplayer.data

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VerifiedTransferTest {
    /**
     * target collects the written bytes; with corrupt set, openTarget hands back a copy whose
     * first byte is changed, so verification finds a mismatch while target itself stays intact.
     */
    private class Backend(var source: ByteArray, override val expectedLength: Long, val corrupt: Boolean = false) : TransferBackend {
        val target = ByteArrayOutputStream(); var committed = false; var aborted = false; var deleted = false
        override fun openSource() = ByteArrayInputStream(source)
        override fun openTarget() = ByteArrayInputStream(target.toByteArray().also { if (corrupt) it[0] = (it[0] + 1).toByte() })
        override fun createTarget() = target
        override fun commit() { committed = true }
        override fun deleteSource() = true.also { deleted = true }
        override fun abort() { aborted = true }
    }

    @Test
    fun moveCopiesVerifiesCommitsAndDeletesTheSource() = runBlocking {
        val data = ByteArray(200_000) { it.toByte() }
        val backend = Backend(data, data.size.toLong())
        val phases = mutableListOf<String>()
        // The lambda collects each progress phase; distinct() folds the repeated reports of one
        // phase into one entry while keeping their order.
        val result = VerifiedTransfer.run(backend, move = true) { phases += it.phase }
        // The second field is true here, where the source was deleted, and false in the last test,
        // where a changed source is kept.
        assertEquals(TransferResult(200_000, true), result)
        assertArrayEquals(data, backend.target.toByteArray())
        assertEquals(listOf("Copying", "Verifying", "Rechecking source"), phases.distinct())
    }

    @Test
    fun shortOrCorruptCopiesAbortAndAChangedSourceIsKept() = runBlocking {
        // 990 bytes against an expected 1000 is a short copy.
        val short = Backend(ByteArray(990), 1000)
        assertThrows(IllegalStateException::class.java) { runBlocking { VerifiedTransfer.run(short, false) } }
        assertEquals(true to false, short.aborted to short.committed)
        val corrupt = Backend(ByteArray(10) { 1 }, 10, corrupt = true)
        assertThrows(IllegalStateException::class.java) { runBlocking { VerifiedTransfer.run(corrupt, true) } }
        assertEquals(true to false, corrupt.aborted to corrupt.committed)
        // Delegates to a Backend but reads zeros from the source the first time and nines
        // afterwards, so the recheck after copying sees different content.
        val changing = object : TransferBackend by Backend(ByteArray(10), 10) {
            var reads = 0
            override fun openSource() = ByteArrayInputStream(ByteArray(10) { if (reads > 0) 9 else 0 }).also { reads++ }
        }
        // The move still reports 10 bytes, but with false because the changed source is not
        // deleted.
        assertEquals(TransferResult(10, false), VerifiedTransfer.run(changing, move = true))
    }
}
