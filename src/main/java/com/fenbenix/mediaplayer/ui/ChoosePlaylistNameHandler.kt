/*
 * Runs both DAO writes in sequence inside one activity.launchUi block, so the item is added under
 * the id that playlist creation returns.
 */
package com.fenbenix.mediaplayer.ui

import com.fenbenix.mediaplayer.data.LibraryItem
import com.fenbenix.mediaplayer.data.Playlist
import com.fenbenix.mediaplayer.data.PlaylistItem

// Handler for the new playlist name prompt: creates a playlist with the entered
// name and adds the item to it. Blank names are ignored.
internal class ChoosePlaylistNameHandler(
    private val activity: MainActivity,
    private val item: LibraryItem,
) {
    operator fun invoke(name: String) {
        // Whitespace-only names also count as blank, so a name like "  " launches nothing.
        if (name.isNotBlank()) activity.launchUi {
            val id = activity.dao.createPlaylist(Playlist(name = name))
            activity.dao.addToPlaylist(
                PlaylistItem(
                    id,
                    item.uri,
                    item.title,
                    mimeType = item.mimeType,
                ),
            )
        }
    }
}
