/*
 * Pages through device audio or video from MediaStore, newest ID first, using keyset paging on
 * _id. Each call returns items with IDs below the given key, and the last returned ID becomes the
 * next key.
 */
package com.fenbenix.mediaplayer.data

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class LibraryRepository(private val context: Context) {
    suspend fun page(video: Boolean, before: Long = Long.MAX_VALUE, query: String = "", pageSize: Int = 200): LibraryPage = withContext(Dispatchers.IO) {
        // Page sizes outside 1 to 500 throw IllegalArgumentException.
        require(pageSize in 1..500)
        val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val rows = mutableListOf<Pair<Long, LibraryItem>>()
        // Escape LIKE wildcards with '!' so the query matches literally
        val escaped = query.replace("!", "!!").replace("%", "!%").replace("_", "!_")
        // Keeps only IDs below the previous page's last ID, optionally filtered by display name.
        val selection = "_id < ?" + if (query.isBlank()) "" else " AND _display_name LIKE ? ESCAPE '!'"
        val args = if (query.isBlank()) arrayOf(before.toString()) else arrayOf(before.toString(), "%$escaped%")
        // Audio adds album_id as column 5; a null cursor yields an empty page.
        context.contentResolver.query(collection, (listOf("_id", "_display_name", "duration", "_size", "mime_type") + if (video) emptyList() else listOf("album_id")).toTypedArray(), selection, args, "${MediaStore.MediaColumns._ID} DESC")?.use { c ->
            // Reads one row past the page size to tell whether more rows follow
            while (rows.size <= pageSize && c.moveToNext()) {
                // Stops reading once the calling coroutine is cancelled.
                coroutineContext.ensureActive()
                // Duration is in milliseconds, so 125400 becomes 125 s and shows as 2:05; a _size
                // of 3500000 shows as 3.5 MB.
                val secs = c.getLong(2).coerceAtLeast(0) / 1000
                val id = c.getLong(0)
                rows += id to LibraryItem(ContentUris.withAppendedId(collection, id).toString(), c.getString(1) ?: "Untitled", "%d:%02d · %.1f MB".format(secs / 60, secs % 60, c.getLong(3) / 1_000_000.0), c.getString(4) ?: "", if (!video && c.getLong(5) > 0) "content://media/external/audio/albumart/${c.getLong(5)}" else null)
            }
        }
        val page = rows.take(pageSize)
        // With no rows the next key stays at before; hasMore is true only when the extra row was
        // read, e.g. 201 rows for size 200.
        LibraryPage(page.map { it.second }, page.lastOrNull()?.first ?: before, rows.size > pageSize)
    }

}
