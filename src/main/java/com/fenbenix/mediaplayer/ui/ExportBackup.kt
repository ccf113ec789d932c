/*
 * Reads the settings values on the caller's context, then builds a database snapshot on the IO
 * dispatcher, encodes it and writes the bytes to the URI. Any exception stops the export before
 * the dialog is shown.
 */
package com.fenbenix.mediaplayer.ui

import android.net.Uri
import com.fenbenix.mediaplayer.data.BackupFormat
import com.fenbenix.mediaplayer.data.BackupRepository
import com.fenbenix.mediaplayer.data.MediaDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Exports the library and settings snapshot to the chosen URI, then shows an
// informational dialog describing what was saved versus what was excluded.
internal class ExportBackup(private val activity: MainActivity, private val uri: Uri) {
    /** Exports the local library and settings, then reports saved and excluded content. */
    suspend operator fun invoke() {
        // The settings values are read before the switch to Dispatchers.IO.
        val values = activity.settings.backupValues()

        withContext(Dispatchers.IO) {
            val backup = BackupRepository(MediaDatabase.get(activity)).snapshot(values)
            val bytes = BackupFormat.encode(backup)

            // Mode "wt" truncates, so an older, longer file at the URI keeps no trailing bytes. A
            // null stream becomes an IllegalStateException.
            val stream = activity.contentResolver.openOutputStream(uri, "wt")
                ?: error("Cannot write this backup.")

            stream.use { it.write(bytes) }
        }

        info(
            activity,
            "Backup saved",
            "Local favorites, playlists, bookmarks and preferences were exported. Network " +
                    "sources, credentials and media bytes were excluded.",
        )
    }
}
