/*
 * Holds the download rules and the user-facing text for download state. error() decides whether a
 * URL may be enqueued and returns the refusal message. status() and progress() build the subtitle
 * text shown for each DownloadEntry.
 */
package com.fenbenix.mediaplayer.data

import android.app.DownloadManager
import com.fenbenix.mediaplayer.playback.PlaybackPolicy
import java.net.URI

object DownloadPolicy {
    /**
     * Returns null when the download is allowed. The checks run in this order: PlaybackPolicy
     * stream validation, an HTTPS-only prefix, URI parsing, then detection of adaptive manifests
     * by MIME type or path suffix.
     */
    fun error(url: String, mime: String = ""): String? {
        PlaybackPolicy.validateStream(url)?.let { return it }
        if (!url.startsWith("https://", true)) return "Only direct HTTPS files can be downloaded."
        val path = try { URI(url).path.orEmpty().lowercase() } catch (e: Exception) { return "Invalid download URL." }
        // Parameters after ';' are dropped, so "application/dash+xml; charset=utf-8" still counts
        // as adaptive.
        val type = mime.substringBefore(';').trim().lowercase()
        // The path was lowercased, so "/Live/INDEX.M3U8" matches, and any path ending in
        // "/manifest" is refused too.
        val adaptive = type in setOf("application/x-mpegurl", "application/vnd.apple.mpegurl", "application/dash+xml", "application/vnd.ms-sstr+xml") ||
            listOf(".m3u", ".m3u8", ".mpd", ".ism", ".isml").any { path.endsWith(it) } || path.endsWith("/manifest")
        if (adaptive) return "Adaptive/offline stream downloads are not implemented. Choose a direct media file."
        return null
    }
    fun status(status: Int, reason: Int) = when (status) {
        DownloadManager.STATUS_PENDING -> "Queued"
        DownloadManager.STATUS_RUNNING -> "Downloading"
        // Paused rows show a label for the specific wait reason, or a generic one for any other
        // reason.
        DownloadManager.STATUS_PAUSED -> when (reason) { DownloadManager.PAUSED_WAITING_TO_RETRY -> "Waiting to retry"; DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "Waiting for network"; DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "Waiting for Wi-Fi"; else -> "Paused by Android" }
        DownloadManager.STATUS_SUCCESSFUL -> "Completed"
        // A reason from 400 to 599 is read as an HTTP status, so 404 gives "Failed: server HTTP
        // 404". Any other unmatched reason is shown as a raw Android code.
        DownloadManager.STATUS_FAILED -> when (reason) { DownloadManager.ERROR_INSUFFICIENT_SPACE -> "Failed: storage full"; DownloadManager.ERROR_DEVICE_NOT_FOUND -> "Failed: storage unavailable"; DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "Failed: destination exists"; DownloadManager.ERROR_CANNOT_RESUME -> "Failed: server cannot resume"; DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "Failed: too many redirects"; in 400..599 -> "Failed: server HTTP $reason"; else -> "Failed: Android error $reason" }
        else -> "Unknown download state"
    }
    /**
     * Negative byte counts become 0, and a total of zero or less is treated as unknown. For
     * example, 2,500,000 of 10,000,000 gives "2.5 / 10.0 MB · 25%". The percentage is capped at
     * 100 if bytes exceed total, and the default locale sets the decimal separator.
     */
    fun progress(bytes: Long, total: Long) = bytes.coerceAtLeast(0).let { done ->
        if (total > 0) String.format("%.1f / %.1f MB · %d%%", done / 1_000_000.0, total / 1_000_000.0, (done.toDouble() / total * 100).coerceIn(0.0, 100.0).toInt())
        else String.format("%.1f MB · size unknown", done / 1_000_000.0)
    }
}
