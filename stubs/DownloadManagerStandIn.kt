/*
 * Stands in for Android's DownloadManager, the system download service. Robolectric's own shadow
 * answers no media type column and no downloaded-file uri, which DownloadRepository reads. This one
 * keeps the enqueued requests for the process, fetches each file on a background thread into the
 * request's destination, and answers queries with every column the app reads.
 */
package com.fenbenix.mediaplayer.stubs

import android.app.DownloadManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

@Implements(DownloadManager::class)
class DownloadManagerStandIn {
    private class Row(val request: ShadowDownloadManager.ShadowRequest) {
        @Volatile var status = DownloadManager.STATUS_PENDING
        @Volatile var reason = 0
        @Volatile var bytes = 0L
        @Volatile var total = -1L
    }

    @Implementation
    fun enqueue(request: DownloadManager.Request): Long {
        val id = next.incrementAndGet()
        val row = Row(Shadow.extract(request)).also { rows[id] = it }
        thread(isDaemon = true) { fetch(row) }
        return id
    }

    private fun fetch(row: Row) = try {
        row.status = DownloadManager.STATUS_RUNNING
        val connection = URL(row.request.uri.toString()).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000; connection.readTimeout = 15_000
        if (connection.responseCode !in 200..299) {
            row.reason = connection.responseCode; row.status = DownloadManager.STATUS_FAILED
        } else {
            row.total = connection.contentLengthLong
            val file = File(checkNotNull(row.request.destination.path)).apply { parentFile?.mkdirs() }
            connection.inputStream.use { input -> file.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) { val read = input.read(buffer); if (read < 0) break; output.write(buffer, 0, read); row.bytes += read }
            } }
            row.status = DownloadManager.STATUS_SUCCESSFUL
        }
    } catch (_: Exception) {
        row.reason = DownloadManager.ERROR_UNKNOWN; row.status = DownloadManager.STATUS_FAILED
    }

    @Implementation
    fun query(query: DownloadManager.Query): Cursor {
        val ids = Shadow.extract<ShadowDownloadManager.ShadowQuery>(query).ids
        val cursor = MatrixCursor(arrayOf(DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
            DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_MEDIA_TYPE,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_LOCAL_URI))
        rows.forEach { (id, row) ->
            if (ids == null || id in ids) cursor.addRow(arrayOf(id, row.status, row.reason, row.request.title?.toString(),
                row.request.uri.toString(), row.request.mimeType?.toString(), row.bytes, row.total, row.request.destination?.toString()))
        }
        return cursor
    }

    @Implementation
    fun remove(vararg ids: Long): Int = ids.count { rows.remove(it) != null }

    @Implementation
    fun getUriForDownloadedFile(id: Long): Uri? =
        rows[id]?.takeIf { it.status == DownloadManager.STATUS_SUCCESSFUL }?.request?.destination

    companion object {
        private val rows = ConcurrentSkipListMap<Long, Row>()
        private val next = AtomicLong()

        @Resetter @JvmStatic
        fun reset() = rows.clear()
    }
}
