/*
 * Builds the file-browser snapshot from a folder listing. Size and resume details come from the
 * playback history map, keyed by document URI string, and the work respects coroutine
 * cancellation.
 */
package com.fenbenix.mediaplayer.ui

import androidx.documentfile.provider.DocumentFile
import com.fenbenix.mediaplayer.data.History
import com.fenbenix.mediaplayer.data.LibraryItem
import com.fenbenix.mediaplayer.data.mediaTime
import com.fenbenix.mediaplayer.playback.PlaybackPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/** Lists the target folder as sorted file-browser items, together with its title and writability. */
internal suspend fun CoroutineScope.showFilesSnapshot(
    target: DocumentFile,
    recent: Map<String, History>,
    activity: MainActivity,
): Triple<List<Pair<DocumentFile, LibraryItem>>, String, Boolean> {
    // Checks for cancellation on each entry. The result then keeps dot-prefixed names only when
    // hidden files are enabled, and sorts folders first, then by lowercase title.
    val items = target.listFiles().map { document ->
        ensureActive()
        document to LibraryItem(
            document.uri.toString(),
            document.name ?: "Untitled",
            if (document.isDirectory) "Folder" else {
                // Integer division truncates, so a 1,500-byte file shows as 1 KB and anything
                // under 1,024 bytes as 0 KB.
                val kilobytes = document.length() / 1024
                val history = recent[document.uri.toString()]
                val resume = history?.let {
                    " · Resume ${mediaTime(PlaybackPolicy.resumePosition(it.position, it.duration))}"
                }.orEmpty()
                "$kilobytes KB$resume"
            },
            document.type.orEmpty(),
        )
    }.filter { (_, item) -> activity.settings.hidden || !item.title.startsWith('.') }
        .sortedWith(compareBy<Pair<DocumentFile, LibraryItem>> { it.second.detail != "Folder" }
            .thenBy { it.second.title.lowercase() })
    return Triple(items, target.name ?: "Folder", target.canWrite())
}
