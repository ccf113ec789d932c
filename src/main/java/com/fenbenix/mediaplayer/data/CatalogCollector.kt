/*
 * Builds one page of a media library listing from a stream of CatalogEntry values. add filters
 * each entry, then either merges it into a summary row for a folder or volume, or keeps it as a
 * file. finish sorts the result and slices out the page. Files sit in a bounded heap, so memory
 * stays near offset plus pageSize however many entries are added.
 */
package com.fenbenix.mediaplayer.data

import java.util.PriorityQueue

class CatalogCollector(
    private val display: LibraryDisplay,
    private val current: IndexedFolder?,
    private val query: String,
    private val hidden: Boolean,
    private val offset: Int,
    private val pageSize: Int
) {
    /**
     * Counts every file that passed all filters, including ones later evicted from the heap, so
     * finish can report the full match count.
     */
    private var totalFiles = 0

    init {
        require(offset >= 0 && pageSize in 1..500)
        // Keeps offset + pageSize in keep from overflowing Int.
        require(offset <= Int.MAX_VALUE - pageSize)
    }

    private val order = comparator(display)
    /**
     * The reversed order makes the head the kept file that sorts last, which is the one to evict.
     */
    private val files = PriorityQueue<CatalogEntry>(
        pageSize,
        Comparator { left, right -> order.compare(right, left) }
    )
    private val folders = linkedMapOf<IndexedFolder, CatalogEntry>()

    /**
     * Top-k selection: once offset + pageSize files are held, a new file replaces the last-sorting
     * one only if it sorts before it. With offset 0, pageSize 2 and A, C kept, adding B evicts C
     * and leaves A, B.
     */
    private fun keep(entry: CatalogEntry) {
        totalFiles++
        if (files.size < offset + pageSize) files.add(entry)
        else if (order.compare(entry, files.peek()) < 0) {
            files.poll()
            files.add(entry)
        }
    }

    fun add(entry: CatalogEntry) {
        // Unless hidden items are shown, this skips dot-prefixed titles and any file under a
        // folder segment that starts with a dot.
        if (!hidden && (entry.title.startsWith('.') ||
                entry.folder.path.split('/').any { it.startsWith('.') })) return
        // Duration is in milliseconds, so a minimumSeconds of 30 drops anything under 30000.
        if (entry.duration < display.minimumSeconds * 1000L) return
        if (display.mode == MediaViewMode.FILES && current != null && entry.folder != current) return
        // group is the summary row the entry merges into, or null to list it as a file. At the top
        // level, FOLDERS gives one row per folder and the other grouped modes give one row per
        // volume.
        val group = when (display.mode) {
            MediaViewMode.FILES -> null
            MediaViewMode.FOLDERS -> if (current == null) entry.folder else null
            else -> if (current == null) entry.folder.copy(path = "")
                else if (entry.folder.volume == current.volume && entry.folder.path.startsWith(current.path)) {
                    // With current path Movies/, an entry in Movies/Action/2020/ gives child
                    // Action and group path Movies/Action/. An entry directly in Movies/ gives an
                    // empty child and is listed as a file.
                    val child = entry.folder.path.removePrefix(current.path).substringBefore('/')
                    if (child.isEmpty()) null else current.copy(path = current.path + child + "/")
                } else return
        }
        if (display.mode == MediaViewMode.FOLDERS && current != null && entry.folder != current) return
        // Folder rows skip the query check here and are filtered in finish; a file is kept only if
        // its title contains query, ignoring case.
        if (group != null) {
            // Later entries fold into the row: count, bytes and duration add up, date and play
            // data take the maximum, and width and height come from the largest-area entry.
            folders[group] = folders[group]?.let {
                val grew = entry.width.toLong() * entry.height > it.width.toLong() * it.height
                it.copy(
                    count = it.count + 1,
                    bytes = it.bytes + entry.bytes,
                    duration = it.duration + entry.duration,
                    date = maxOf(it.date, entry.date),
                    width = if (grew) entry.width else it.width,
                    height = if (grew) entry.height else it.height,
                    frameRate = maxOf(it.frameRate, entry.frameRate),
                    lastPlayed = maxOf(it.lastPlayed, entry.lastPlayed),
                    state = maxOf(it.state, entry.state)
                )
            } ?: entry.copy(
                uri = "tnfolder:${group.volume}:${group.path}",
                title = group.name,
                folder = group,
                mime = "",
                bytes = entry.bytes,
                duration = entry.duration,
                date = entry.date,
                width = entry.width,
                height = entry.height,
                frameRate = entry.frameRate,
                lastPlayed = entry.lastPlayed,
                state = entry.state,
                null,
                count = 1
            )
        } else if (entry.title.contains(query, true)) keep(entry)
    }

    fun finish(): CatalogPage {
        val groups = folders.values.filter {
            it.title.contains(query, true) || it.folder.displayPath.contains(query, true)
        }
        // Folder rows always come before files, whatever the sort, and offset counts across both.
        val sorted = (groups.sortedWith(order) + files.sortedWith(order))
            .drop(offset)
            .take(pageSize)
        val matches = groups.size + totalFiles
        // The third value is the position after this page, capped at matches: offset 40 with 5
        // rows and 45 matches gives 45.
        return CatalogPage(sorted, matches, (offset + sorted.size).coerceAtMost(matches))
    }

    companion object {
        /**
         * Sorts by display.sort and reverses that if display.descending. Ties are then broken by
         * title and uri in ascending order, so the same offset always yields the same page.
         */
        fun comparator(display: LibraryDisplay): Comparator<CatalogEntry> {
            val ascending = Comparator<CatalogEntry> { left, right ->
                when (display.sort) {
                    MediaSort.TITLE -> left.title.lowercase().compareTo(right.title.lowercase())
                    MediaSort.DATE -> left.date.compareTo(right.date)
                    MediaSort.PLAYED -> left.lastPlayed.compareTo(right.lastPlayed)
                    MediaSort.STATUS -> left.state.compareTo(right.state)
                    MediaSort.LENGTH -> left.duration.compareTo(right.duration)
                    MediaSort.SIZE -> left.bytes.compareTo(right.bytes)
                    // Area is computed in Long so that large dimensions cannot overflow Int.
                    MediaSort.RESOLUTION -> (left.width.toLong() * left.height)
                        .compareTo(right.width.toLong() * right.height)
                    MediaSort.PATH -> left.folder.displayPath.lowercase()
                        .compareTo(right.folder.displayPath.lowercase())
                    MediaSort.FRAME_RATE -> left.frameRate.compareTo(right.frameRate)
                    MediaSort.TYPE -> left.mime.compareTo(right.mime)
                }
            }
            val sorted = if (display.descending) Comparator { left, right -> ascending.compare(right, left) }
            else ascending
            return UriTiebreak(TitleTiebreak(sorted))
        }
    }
}
