/*
 * Loads the next page of library entries into the activity's list. When a search is reset with
 * text in it, the code first waits briefly. It then asks the catalog for a page starting at the
 * shared offset and appends the entries. Finally it refreshes the adapter, the selection, the more
 * button and the status text.
 */
package com.fenbenix.mediaplayer.ui

import com.google.android.material.button.MaterialButton
import com.fenbenix.mediaplayer.data.LibraryDisplay
import com.fenbenix.mediaplayer.data.IndexedFolder
import com.fenbenix.mediaplayer.data.LibraryItem
import com.fenbenix.mediaplayer.data.MediaCatalog
import com.fenbenix.mediaplayer.data.MediaDatabase
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun MainActivity.loadMediaPage(
    reset: Boolean,
    query: String,
    video: Boolean,
    display: LibraryDisplay,
    current: IndexedFolder?,
    offset: Ref.IntRef,
    loaded: MutableList<LibraryItem>,
    more: MaterialButton,
    hasPartial: Boolean,
    hasFull: Boolean
) {
    try {
        // The 250 ms pause runs only on a reset with non-blank text, so it does not slow paging. A
        // cancellation during this pause is rethrown by the first catch below, not shown as an
        // error.
        if (reset && query.isNotBlank()) delay(250)
        val dao = MediaDatabase.get(this).raw()
        // Only history entries whose uri starts with content: or file: are passed to the catalog.
        val history = dao.history().filter { it.uri.startsWith("content:") || it.uri.startsWith("file:") }
        val catalog = MediaCatalog(this)
        val page = catalog.page(video, display, current, query, settings.hidden, history, offset.element)
        // The offset and loaded list persist across calls. The next call therefore resumes at
        // nextOffset and appends after what is already shown.
        offset.element = page.nextOffset
        loaded.addAll(page.entries.map { it.item(display) }); adapter.submit(loaded.toList()); updateSelection(); more.isEnabled=page.hasMore
        status.text = if (loaded.isEmpty()) "No matching accessible ${if(video)"video" else "audio"} media. Try Refresh, adjust filters or choose a folder in Files." else "${loaded.size} of ${page.total} · ${display.sort.label} ${if(display.descending)"↓" else "↑"}${current?.let{"\n"+it.displayPath}.orEmpty()}${if(hasPartial && !hasFull)" · Selected videos only" else ""}"
    } catch (e: CancellationException) { throw e } catch (_: Exception) { status.text = "Library unavailable. Open a file or grant access again."
    }
}
