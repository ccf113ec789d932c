/*
 * Deletes the caption entry stored under the item's media ID.
 */
package com.fenbenix.mediaplayer.ui

import androidx.media3.common.MediaItem

internal suspend fun removeCaptionEntry(activity: PlayerActivity, item: MediaItem) {
    activity.captionStore.remove(item.mediaId)
}
