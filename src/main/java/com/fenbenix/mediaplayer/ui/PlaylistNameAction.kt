/*
 * Callback for a typed name that creates a playlist and ignores blank names.
 */
package com.fenbenix.mediaplayer.ui

internal class PlaylistNameAction(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(name: String) {
        if (name.isNotBlank()) activity.launchUi { activity.addPlaylist(name) }
    }
}
