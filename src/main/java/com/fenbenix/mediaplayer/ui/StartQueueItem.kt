/*
 * Hands the queue to the controller at an entry and starts playback.
 */
package com.fenbenix.mediaplayer.ui

import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import com.fenbenix.mediaplayer.playback.PlaybackPersistence
import com.fenbenix.mediaplayer.playback.PlaybackPolicy

internal suspend fun PlayerActivity.startQueueItem(items: List<MediaItem>, index: Int, player: MediaController) {
    // The index must be valid for items, or this throws before any seek. History is read before the
    // queue is handed on: handing it on resets the loaded item to 0, and the service records that.
    val saved = PlaybackPersistence.get(this).historyFor(items[index].mediaId)
    // With resume off or no history the entry starts at 0; otherwise PlaybackPolicy.resumePosition
    // derives the offset from saved position and duration.
    player.setMediaItems(items, index, if (settings.resume && saved != null) PlaybackPolicy.resumePosition(saved.position, saved.duration) else 0L)
    startPlayback(player)
}
