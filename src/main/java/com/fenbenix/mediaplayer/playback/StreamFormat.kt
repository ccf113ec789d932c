/*
 * Maps the stream formats a user can pick to Media3 MIME types, and shortens saved addresses for
 * display.
 */
package com.fenbenix.mediaplayer.playback

import android.net.Uri
import androidx.media3.common.MimeTypes

enum class StreamFormat(val label: String, val mimeType: String) {
    AUTO("Auto / direct file", ""),
    HLS("HLS", MimeTypes.APPLICATION_M3U8),
    DASH("DASH", MimeTypes.APPLICATION_MPD),
    SMOOTH("SmoothStreaming", MimeTypes.APPLICATION_SS);

    companion object {
        /**
         * Any value that no entry carries, including null, falls back to AUTO.
         */
        fun fromMime(value: String?): StreamFormat = entries
            .firstOrNull { it.mimeType == value }
            ?: AUTO

        // Strips query, fragment and user info from network addresses before showing them.
        fun displayAddress(value: String): String = try {
            // If parsing or rebuilding throws, a fixed label is shown instead of the address.
            val uri = Uri.parse(value)
            if (uri.scheme?.lowercase() in setOf("https", "http", "rtsp")) {
                uri.buildUpon()
                    .clearQuery()
                    .fragment(null)
                    .encodedAuthority(uri.host + if (uri.port > 0) ":${uri.port}" else "")
                    .build()
                    .toString()
            } else {
                // Other schemes, such as file or content addresses, are shown unchanged.
                value
            }
        } catch (e: Exception) {
            "Saved source"
        }
    }
}
