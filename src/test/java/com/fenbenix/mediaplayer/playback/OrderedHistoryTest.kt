/*
 * Checks OrderedHistory, a write queue for history rows, against a map-backed store whose first
 * write fails. OrderedHistory gets a coroutine scope plus write, read and clear functions; the
 * test keeps that scope's only thread blocked, so pending records are written only when the test
 * calls flush. That makes the order of writes, the requeueing after a failure and reads of
 * still-pending records observable.
 */
package com.fenbenix.mediaplayer.playback

import com.fenbenix.mediaplayer.data.History
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderedHistoryTest {
    @Test
    fun writesInRecordOrderKeepsTheNewestAndRequeuesAfterAFailure() = runBlocking {
        // The writer loop's thread stays blocked, so only the test's own flushes write.
        val blocked = CountDownLatch(1)
        // The single thread first runs blocked.await(), so any work dispatched on the scope waits
        // until countDown at the end.
        val executor = Executors.newSingleThreadExecutor().apply { execute { blocked.await() } }
        val scope = CoroutineScope(SupervisorJob() + executor.asCoroutineDispatcher())
        val stored = mutableMapOf<String, History>(); val order = mutableListOf<String>()
        var failNext = true
        // The write function throws once, then stores each value and appends its uri to order.
        val history = OrderedHistory(scope, { value ->
            if (failNext) { failNext = false; error("disk full") }
            stored[value.uri] = value; order += value.uri
        }, { stored[it] }, { stored.clear() })
        // Item a is recorded twice, with b in between; only a's newest record, position 2, should
        // be written, and it is written after b.
        history.record(History("a", "A", 1, 10)); history.record(History("b", "B", 1, 10)); history.record(History("a", "A", 2, 10))
        // The first flush surfaces the write error; the failed value is requeued, so the second
        // flush writes everything.
        assertEquals("disk full", runCatching { history.flush() }.exceptionOrNull()?.message)
        history.flush()
        // a is written once, behind b, because its later record moved it to the end.
        assertEquals(listOf("b", "a"), order)
        assertEquals(2L, stored.getValue("a").position)
        history.record(History("c", "C", 5, 0))
        // historyFor sees c's pending record before any flush.
        assertEquals(5L, history.historyFor("c")?.position)
        history.clear()
        // clear removes both stored and pending rows.
        assertNull(history.historyFor("a"))
        // Releases the blocked thread before cancelling the scope and shutting down its executor.
        blocked.countDown(); scope.cancel(); executor.shutdown()
    }
}
