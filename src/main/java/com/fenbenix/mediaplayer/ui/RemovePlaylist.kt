/*
 * Deletes the playlist with the given id, then switches to tab 1.
 */
package com.fenbenix.mediaplayer.ui

internal suspend fun MainActivity.removePlaylist(id: Long) {
    dao.deletePlaylist(id)
    showTab(1)
}
