/*
 * Turns one indexed media file, or a folder summary row, into the LibraryItem the library list
 * shows. The subtitle is a " · "-joined list of parts, each chosen by a LibraryDisplay flag and by
 * which fields hold data.
 */
package com.fenbenix.mediaplayer.data

import java.text.DateFormat
import java.util.Date

/**
 * One indexed playable file, or a folder summary row when count is positive.
 */
data class CatalogEntry(
    val uri: String,
    val title: String,
    val folder: IndexedFolder,
    val mime: String = "",
    val bytes: Long = 0,
    val duration: Long = 0,
    val date: Long = 0,
    val width: Int = 0,
    val height: Int = 0,
    val frameRate: Float = 0f,
    val lastPlayed: Long = 0,
    val state: Int = 0,
    val artwork: String? = null,
    val count: Int = 0,
    val resumeAt: Long = 0,
) {
    /**
     * A positive count marks a folder row: the per-file parts are skipped and the folder path is
     * always added.
     */
    val directory get() = count > 0

    /** Builds the LibraryItem shown for this entry, with the subtitle fields chosen by [display]. */
    fun item(display: LibraryDisplay): LibraryItem = LibraryItem(
        uri = uri,
        title = title,
        detail = buildList {
            if (directory) add("$count media ${if (count == 1) "file" else "files"}")
            else {
                // Milliseconds to minutes:seconds with no hour part, so 125000 gives "2:05" and
                // 3725000 gives "62:05".
                if (display.duration) add(String.format("%d:%02d", duration / 60_000, duration / 1000 % 60))
                if (display.resolution && width > 0 && height > 0) add("$width×$height")
                if (display.frameRate) add(if (frameRate > 0f) String.format("%.1f capture fps", frameRate) else "Capture fps unknown")
                if (display.type) add(mime.ifBlank { "Unknown type" })
                // Shown whenever lastPlayed is set, even if display.played is false; a positive
                // resumeAt picks the resume label.
                if (lastPlayed > 0L) add(if (resumeAt > 0L) "Resume ${mediaTime(resumeAt)}" else "Played · start from beginning")
                else if (display.played) add("Unplayed")
            }
            // Decimal megabytes, for folder rows too: 2500000 bytes gives "2.5 MB".
            if (display.size) add(String.format("%.1f MB", bytes / 1_000_000.0))
            if (display.date && date > 0L) add(DateFormat.getDateInstance(DateFormat.SHORT).format(Date(date)))
            if (directory || display.path) add(folder.displayPath)
        }.joinToString(" · "),
        mimeType = mime,
        artworkUri = artwork,
        indexedFolder = if (directory) folder else null,
    )
}
