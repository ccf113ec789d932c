/*
 * Adds a bookmark for the controller's current item, using the title view's text and the playback
 * position, then confirms with a toast.
 */
package com.fenbenix.mediaplayer.ui

import android.widget.Toast
import androidx.media3.session.MediaController
import com.fenbenix.mediaplayer.data.Bookmark

internal suspend fun PlayerActivity.saveBookmark(player: MediaController) {
    // With no current item, nothing is saved and no toast appears.
    val item = player.currentMediaItem ?: return
    dao.addBookmark(Bookmark(uri = item.mediaId, title = title.text.toString(), position = player.currentPosition))
    Toast.makeText(this, "Bookmark saved", Toast.LENGTH_SHORT).show()
}
