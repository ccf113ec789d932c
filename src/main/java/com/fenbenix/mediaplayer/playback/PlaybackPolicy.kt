/*
 * Input checks used before playback: the validators return a user-facing error message, or null
 * when the input is accepted, and the last two adjust or test positions.
 */
package com.fenbenix.mediaplayer.playback

import java.net.URI
import java.util.Locale

object PlaybackPolicy {
    val streamSchemes = setOf("https", "http", "rtsp")

    /**
     * Length and control characters are checked before trimming, and any exception, including the
     * require failure, becomes the generic message.
     */
    fun validateStream(value: String): String? = try {
        require(value.length in 1..32768 && value.none { it.code < 32 })
        val uri = URI(value.trim())
        when {
            uri.scheme?.lowercase(Locale.ROOT) !in streamSchemes -> {
                "Supported streams: HTTPS and RTSP. HTTP is blocked by the secure default."
            }

            uri.scheme.equals("http", ignoreCase = true) ->
                "Unencrypted HTTP is disabled. Use an HTTPS source."

            uri.host.isNullOrBlank() -> "Enter a complete stream URL with a host."

            uri.userInfo != null -> "Do not store passwords inside stream URLs."

            else -> null
        }
    } catch (_: Exception) {
        "Enter a valid URL."
    }

    fun queueError(
        uris: List<String>,
        titles: List<String>,
        mimes: List<String>,
    ): String? {
        if (uris.isEmpty() || uris.size > 1000) {
            return "Choose between 1 and 1000 files. Split larger playlists."
        }
        if (titles.size != uris.size || mimes.size != uris.size) {
            return "Playlist metadata does not match its files."
        }

        var metadata = 0L
        for (index in uris.indices) {
            if (uris[index].length !in 1..32768 ||
                titles[index].length > 1024 ||
                mimes[index].length > 128
            ) {
                return "A playlist entry is too large."
            }
            // Three entries with 40000-character URIs reach 120000 at the third and are refused,
            // although each alone is within limits.
            metadata += uris[index].length + titles[index].length + mimes[index].length
            if (metadata > 100_000L) {
                return "Playlist metadata is too large for Android. Play a smaller selection."
            }
        }
        return null
    }

    fun resumePosition(position: Long, duration: Long): Long =
        if (position < 0 || duration > 0 && position >= duration - 3000) {
            0L
        } else {
            position
        }

    fun validLoop(a: Long, b: Long): Boolean =
        a >= 0 && b > a && b - a >= 500L
}
