/*
 * Runs the action behind a tapped menu entry for one library item, matching on the entry's label
 * text. The labels here must equal the ones the menu shows, because a label with no match does
 * nothing.
 */
package com.fenbenix.mediaplayer.ui

import com.fenbenix.mediaplayer.data.Favorite
import com.fenbenix.mediaplayer.data.LibraryItem

internal suspend fun MainActivity.runMediaOption(options: List<String>, index: Int, item: LibraryItem) {
    // options[index] throws if index is out of range.
    when (options[index]) {
        "Select file" -> {
            // After the toggle, the list redraws its selection marks and the selection state
            // updates.
            browser.selection.toggle(item)
            adapter.refreshSelection()
            updateSelection()
        }

        "Properties" -> {
            details(item)
        }

        "Add to playlist" -> {
            choosePlaylist(item)
        }

        "Remove from playlist" -> {
            // With no playlist open there is nothing to remove from, so this returns without
            // acting.
            val playlist = activePlaylist ?: return
            dao.removeFromPlaylist(playlist, item.uri)
            showPlaylist(playlist)
        }

        "Edit stream" -> {
            streamDialog(item)
        }

        "Remove saved stream" -> {
            dao.removeStream(item.uri)
            showStreams()
        }

        "Add favorite" -> {
            // Adding or removing a favorite doesn't reload the current screen.
            dao.addFavorite(Favorite(item.uri, item.title, item.mimeType))
        }

        "Remove favorite" -> {
            dao.removeFavorite(item.uri)
        }

        "Download HTTPS file" -> {
            download(item)
        }

        "Delete file" -> {
            confirmDelete(listOf(item))
        }
    }
}
