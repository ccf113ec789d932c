/*
 * Opens a playlist in the player. Titles are cut to 1024 characters and mime types to 128, and the
 * lists are then checked by PlaybackPolicy. If the check fails, the error is shown instead of
 * playing.
 */
package com.fenbenix.mediaplayer.ui

import android.content.Intent
import com.fenbenix.mediaplayer.data.PlaylistItem
import com.fenbenix.mediaplayer.playback.PlaybackPolicy

internal class PlaylistOpener(private val items: List<PlaylistItem>, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val uris = items.map { it.uri }
        val titles = items.map { it.title.take(1024) }
        val mimes = items.map { it.mimeType.take(128) }
        val error = PlaybackPolicy.queueError(uris, titles, mimes)
        if (error != null) {
            activity.info("Playlist cannot open", error)
        } else {
            // The three extras are built from the same items in the same order, so entries at one
            // index belong together.
            activity.startActivity(
                Intent(activity, PlayerActivity::class.java)
                    .putStringArrayListExtra("queue", ArrayList(uris))
                    .putStringArrayListExtra("titles", ArrayList(titles))
                    .putStringArrayListExtra("mimes", ArrayList(mimes))
            )
        }
    }
}
