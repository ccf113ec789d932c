/*
 * Builds a Media3 MediaItem for one queued source, using its address string as both media ID and
 * URI.
 */
package com.fenbenix.mediaplayer.playback

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

data class QueueEntry(
    val uri: String,
    val title: String,
    val mimeType: String = "",
) {
    fun mediaItem(): MediaItem = MediaItem.Builder()
        .setMediaId(uri)
        .setUri(Uri.parse(uri))
        .setMimeType(mimeType.takeIf(String::isNotBlank))
        .setMediaMetadata(MediaMetadata.Builder()
            .setTitle(title)
            .setExtras(Bundle().apply { putString("mime", mimeType) })
            .build())
        .build()
}
