/*
 * Pages through the catalog in Files mode until no more pages remain, gathering non-directory
 * entries. It then replaces the selection and refreshes the adapter and the selection UI.
 */
package com.fenbenix.mediaplayer.ui

import com.fenbenix.mediaplayer.data.FileSelection
import com.fenbenix.mediaplayer.data.IndexedFolder
import com.fenbenix.mediaplayer.data.LibraryDisplay
import com.fenbenix.mediaplayer.data.LibraryItem
import com.fenbenix.mediaplayer.data.MediaCatalog
import com.fenbenix.mediaplayer.data.MediaDatabase
import com.fenbenix.mediaplayer.data.MediaViewMode

/** Collects every matching file across catalog pages and selects them if the selection hasn't changed meanwhile. */
internal suspend fun loadMediaSelection(activity: MainActivity, current: IndexedFolder?, display: LibraryDisplay, query: String, video: Boolean) {
    // A null folder is allowed only in Files view; other modes stop here with a hint.
    if (current == null && display.mode != MediaViewMode.FILES) {
        activity.info("Select files", "Open a media folder or choose Files view first.")
        return
    }
    // Snapshot of the selection version; if it changes while pages load, the collected result is
    // discarded.
    val version = activity.browser.selection.version
    val items = mutableListOf<LibraryItem>()
    val history = MediaDatabase.get(activity).raw().history()
    val filesDisplay = display.copy(mode = MediaViewMode.FILES)
    var offset = 0
    do {
        val page = MediaCatalog(activity).page(video, filesDisplay, current, query, activity.settings.hidden, history, offset)
        items += page.entries.filterNot { it.directory }.map { it.item(display) }
        // Throws once the running total passes 1,000, so a 1,001st match aborts the whole load.
        require(items.size <= FileSelection.LIMIT) { "More than 1,000 matching files. Narrow the search or choose a smaller folder." }
        offset = page.nextOffset
    } while (page.hasMore)
    if (activity.browser.selection.version != version) return
    activity.browser.selection.all(items)
    activity.adapter.refreshSelection()
    activity.updateSelection()
}
