/*
 * Drops the external captions stored under the item's media id.
 */
package com.fenbenix.mediaplayer.ui

import androidx.media3.common.MediaItem

internal fun PlayerActivity.removeExternalCaptions(item: MediaItem) {
    captionStore.remove(item.mediaId)
}
