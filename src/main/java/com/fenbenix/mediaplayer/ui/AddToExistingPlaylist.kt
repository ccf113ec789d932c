/*
 * Resolves the chosen playlist from the caller's list and index only when run() executes, then
 * stores the item's uri, title and mime type under that playlist's id.
 */
package com.fenbenix.mediaplayer.ui

import android.widget.Toast
import com.fenbenix.mediaplayer.data.LibraryItem
import com.fenbenix.mediaplayer.data.Playlist
import com.fenbenix.mediaplayer.data.PlaylistItem

// Adds the selected item to the playlist at `index` of the provided list.
internal class AddToExistingPlaylist(
    private val activity: MainActivity,
    private val lists: List<Playlist>,
    private val index: Int,
    private val item: LibraryItem,
) {
    /** Adds the item to the playlist, then shows a confirmation toast. */
    suspend fun run() {
        // index must be valid for lists, or lists[index] throws before the DAO is called.
        activity.dao.addToPlaylist(
            PlaylistItem(
                lists[index].id,
                item.uri,
                item.title,
                mimeType = item.mimeType,
            ),
        )
        Toast.makeText(activity, "Added to playlist", Toast.LENGTH_SHORT).show()
    }
}
