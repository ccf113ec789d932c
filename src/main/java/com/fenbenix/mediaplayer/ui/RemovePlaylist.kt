/*
 * Deletes the playlist with the given id, then switches to the Videos tab.
 */
package com.fenbenix.mediaplayer.ui

internal suspend fun MainActivity.removePlaylist(id: Long) {
    dao.deletePlaylist(id)
    showTab(Screen.VIDEOS.tab)
}
