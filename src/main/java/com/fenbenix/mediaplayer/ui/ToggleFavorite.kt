/*
 * Flips whether the playing item is a favorite, storing or deleting it through the activity's dao
 * and confirming with a short toast.
 */
package com.fenbenix.mediaplayer.ui

import android.widget.Toast

import androidx.media3.session.MediaController

import com.fenbenix.mediaplayer.data.Favorite

internal suspend fun toggleFavorite(player: MediaController, activity: PlayerActivity) {
    // Nothing happens when no item is loaded.
    val item = player.currentMediaItem ?: return
    val dao = activity.dao
    if (dao.isFavorite(item.mediaId)) {
        dao.removeFavorite(item.mediaId)
        Toast.makeText(activity, "Favorite removed", Toast.LENGTH_SHORT).show()
    } else {
        // The saved favorite takes the on-screen title and the "mime" extra, which is empty when
        // missing.
        dao.addFavorite(
            Favorite(
                item.mediaId,
                activity.title.text.toString(),
                player.mediaMetadata.extras?.getString("mime").orEmpty(),
            ),
        )
        Toast.makeText(activity, "Favorite saved", Toast.LENGTH_SHORT).show()
    }
}
