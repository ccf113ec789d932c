/*
 * Builds a plain-text description of one library item for a details view, doing all blocking work
 * on the IO dispatcher. Non-local URIs return at once with a short three-line summary built only
 * from the item's own fields. For file URIs the values come from the file system. For content URIs
 * they come from the first row of a resolver query, then the resolver's MIME type, then a
 * DocumentFile date outside MediaStore. These facts, any audio or video metadata and the playback
 * history are joined with blank lines between entries, and mediaTime formats every time value.
 */
package com.fenbenix.mediaplayer.data

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import com.fenbenix.mediaplayer.playback.PlaybackPolicy
import com.fenbenix.mediaplayer.playback.StreamFormat
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds the text shown in the media details view. */
class MediaDetails(private val context: Context) {
    /**
     * Returns the whole description as one string, and a null history just produces a not-retained
     * line.
     */
    suspend fun describe(item: LibraryItem, history: History?): String = withContext(Dispatchers.IO) {
        val uri = Uri.parse(item.uri)
        // Any scheme other than content or file, including a missing scheme, is treated as a
        // network source and no I/O is done.
        if (uri.scheme !in setOf(ContentResolver.SCHEME_CONTENT, ContentResolver.SCHEME_FILE)) {
            return@withContext "${item.title}\n" +
                "Network source · ${item.mimeType}\n" +
                StreamFormat.displayAddress(item.uri)
        }
        var title = item.title
        // -1 marks an unknown size and 0 an unknown modification time, and the output checks for
        // these markers.
        var size = -1L
        var modified = 0L
        var path = uri.toString()
        var mime = item.mimeType
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val file = File(uri.path.orEmpty())
            title = file.name
            // A missing file yields -1 here and, through lastModified, 0, so both the size and
            // date lines fall back.
            size = if (file.exists()) file.length() else -1L
            modified = file.lastModified()
            path = file.absolutePath
        } else {
            // Any failure in the query, getType or DocumentFile call is swallowed, and whatever
            // values were filled in before it are kept.
            try {
                context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        title = cursor.stringColumn(OpenableColumns.DISPLAY_NAME) ?: title
                        size = cursor.stringColumn(OpenableColumns.SIZE)?.toLongOrNull() ?: -1L
                        // The column is in seconds, so it is scaled to milliseconds for Date, and
                        // a missing value stays 0.
                        modified = (cursor.stringColumn(MediaStore.MediaColumns.DATE_MODIFIED)?.toLongOrNull() ?: 0L) * 1000
                        val relative = cursor.stringColumn("relative_path")
                        // When a relative path column is present, Location becomes "volume /
                        // relative", with "Storage" used if no volume name is given.
                        if (relative != null) {
                            val volume = cursor.stringColumn("volume_name") ?: "Storage"
                            path = "$volume / $relative"
                        }
                    }
                }
                mime = context.contentResolver.getType(uri) ?: mime
                // The DocumentFile date is only tried when the cursor gave none and the URI is not
                // a MediaStore one.
                if (modified == 0L && uri.authority != MediaStore.AUTHORITY) {
                    modified = DocumentFile.fromSingleUri(context, uri)?.lastModified() ?: 0L
                }
            } catch (_: Exception) { }
        }
        val details = buildList {
            add("Name: $title")
            add("Type: ${mime.ifBlank { "Unknown" }}")
            add("Location: $path")
            add("URI: $uri")
            // Sizes use decimal megabytes: 2500000 bytes shows as "2500000 bytes · 2.50 MB",
            // formatted in the default locale.
            add(if (size >= 0) "Size: $size bytes · %.2f MB".format(size / 1_000_000.0) else "Size: unavailable")
            if (modified > 0) add("Modified: ${DateFormat.getDateTimeInstance().format(Date(modified))}")
            // The check uses the resolved MIME type, which may have replaced the item's own type.
            if (mime.startsWith("video/") || mime.startsWith("audio/")) {
                val retriever = MediaMetadataRetriever()
                // If setDataSource or any extraction throws, one notice line is added and any
                // metadata lines already added stay.
                try {
                    retriever.setDataSource(context, uri)
                    retriever.metadataValue(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let { add("Duration: ${mediaTime(it)}") }
                    val width = retriever.metadataValue(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    val height = retriever.metadataValue(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    if (width != null && height != null) add("Resolution: $width × $height")
                    retriever.metadataValue(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.let { add("Bitrate: $it bits/s") }
                    retriever.metadataValue(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS)?.let { add("Tracks: $it") }
                    // The capture frame rate key is only queried on API 23 and above.
                    if (Build.VERSION.SDK_INT >= 23) {
                        retriever.metadataValue(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE)?.let { add("Capture frame rate: $it fps") }
                    }
                } catch (_: Exception) { add("Additional metadata unavailable for this source.") } finally {
                    // Release always runs, and a failure inside it is ignored so it cannot hide
                    // the result.
                    try { retriever.release() } catch (_: Exception) { }
                }
            }
            if (history != null) {
                add("Last played: ${DateFormat.getDateTimeInstance().format(Date(history.updatedAt))}")
                add("Saved position: ${mediaTime(history.position)}")
                add("Resume at: ${mediaTime(PlaybackPolicy.resumePosition(history.position, history.duration))}")
            } else add("Last played: not in this app's retained history")
        }
        details.joinToString("\n\n")
    }

    /**
     * Returns null when the column does not exist, giving an index of -1, or when its value is SQL
     * NULL.
     */
    private fun Cursor.stringColumn(column: String): String? = getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let(::getString)
    /**
     * A blank metadata string is treated the same as an absent one.
     */
    private fun MediaMetadataRetriever.metadataValue(key: Int): String? = extractMetadata(key)?.takeIf(String::isNotBlank)
}

/**
 * Negative inputs are clamped to 0 and any leftover milliseconds are dropped. For example, 3725000
 * gives 3725 seconds, shown as "1:02:05", while 65000 gives "1:05" with no hours field.
 */
fun mediaTime(ms: Long): String {
    val total = ms.coerceAtLeast(0) / 1000
    val hours = total / 3600
    val minutes = total / 60 % 60
    val seconds = total % 60
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%d:%02d".format(minutes, seconds)
}
