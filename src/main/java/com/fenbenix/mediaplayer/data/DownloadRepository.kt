/*
 * Wraps the system DownloadManager. It lists up to 500 downloads as DownloadEntry values and
 * enqueues new files after DownloadPolicy approves them. It can also re-enqueue a failed download
 * and remove downloads. Every public call is a suspend function that runs on Dispatchers.IO.
 */
package com.fenbenix.mediaplayer.data

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.util.UUID

class DownloadRepository(context: Context) {
    /**
     * The application context is kept so the repository does not hold an Activity.
     */
    private val app = context.applicationContext
    private val manager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * The file URI is resolved only for successful rows. Other rows get null, which DownloadEntry
     * treats as not completed.
     */
    suspend fun entries() = withContext(Dispatchers.IO) {
        buildList {
            // A null cursor skips the loop and yields an empty list. The loop also stops after 500
            // rows, and each row checks for coroutine cancellation.
            manager.query(DownloadManager.Query())?.use { c -> while (size < 500 && c.moveToNext()) {
                coroutineContext.ensureActive()
                val id = c.long(DownloadManager.COLUMN_ID)
                val state = c.long(DownloadManager.COLUMN_STATUS).toInt()
                // Blank titles become "Download", and long titles are cut to 1024 characters.
                add(DownloadEntry(id, c.string(DownloadManager.COLUMN_TITLE).ifBlank { "Download" }.take(1024), state,
                    c.long(DownloadManager.COLUMN_REASON).toInt(), c.long(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR), c.long(DownloadManager.COLUMN_TOTAL_SIZE_BYTES), c.string(DownloadManager.COLUMN_MEDIA_TYPE),
                    if (state == DownloadManager.STATUS_SUCCESSFUL) manager.getUriForDownloadedFile(id)?.toString() else null))
            } }
        }
    }
    private fun Cursor.long(key: String) = getLong(getColumnIndexOrThrow(key))
    /**
     * A missing column throws IllegalArgumentException, and a null value becomes "".
     */
    private fun Cursor.string(key: String) = getString(getColumnIndexOrThrow(key)).orEmpty()
    private fun enqueue(url: String, title: String, mime: String): Long {
        // A refused URL throws IllegalArgumentException carrying the policy message.
        DownloadPolicy.error(url, mime)?.let { throw IllegalArgumentException(it) }
        // Every character outside letters, digits, '.', '_' and '-' becomes '_', so "my
        // clip(1).mp4" turns into "my_clip_1_.mp4". A blank or missing segment becomes "media".
        val name = Uri.parse(url).lastPathSegment?.replace(Regex("[^A-Za-z0-9._-]"), "_")?.take(100)?.ifBlank { null } ?: "media"
        // The random UUID prefix keeps names distinct in the app's external Downloads folder.
        val request = DownloadManager.Request(Uri.parse(url)).setTitle(title.take(1024)).setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, "${UUID.randomUUID()}-$name").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        if (mime.isNotBlank()) request.setMimeType(mime)
        return manager.enqueue(request)
    }
    suspend fun start(item: LibraryItem) = withContext(Dispatchers.IO) { enqueue(item.uri, item.title, item.mimeType) }
    suspend fun retry(id: Long) = withContext(Dispatchers.IO) {
        // The original URL, title and MIME type are read back from the failed row.
        val (url, title, mime) = (manager.query(DownloadManager.Query().setFilterById(id)) ?: error("Android could not read this download.")).use { c ->
            check(c.moveToFirst()) { "This download no longer exists." }
            check(c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) { "Only failed downloads can be retried." }
            Triple(c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)), c.string(DownloadManager.COLUMN_TITLE), c.string(DownloadManager.COLUMN_MEDIA_TYPE))
        }
        // The old row is removed only after the new one is queued, so a failed enqueue keeps the
        // original. The new id is returned.
        val new = enqueue(url, title, mime); manager.remove(id); new
    }
    /**
     * Returns true when at least one row was removed.
     */
    suspend fun remove(id: Long) = withContext(Dispatchers.IO) { manager.remove(id) > 0 }
}
