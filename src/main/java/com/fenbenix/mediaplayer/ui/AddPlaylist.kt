/*
 * Saves a new playlist by name, then reloads the playlist list.
 */
package com.fenbenix.mediaplayer.ui

import com.fenbenix.mediaplayer.data.Playlist

internal suspend fun MainActivity.addPlaylist(name: String) {
    dao.createPlaylist(Playlist(name = name))
    listPlaylists()
}
