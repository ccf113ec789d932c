/*
 * Holds one DownloadManager row and turns it into a LibraryItem whose subtitle joins a status
 * label and a progress text, both from DownloadPolicy.
 */
package com.fenbenix.mediaplayer.data

import android.app.DownloadManager

data class DownloadEntry(val id: Long, val title: String, val status: Int, val reason: Int, val bytes: Long, val total: Long, val mime: String, val playableUri: String?) {
    /**
     * A successful row with no resolved file URI is not completed, and item() labels it "Completed
     * file unavailable".
     */
    val completed = status == DownloadManager.STATUS_SUCCESSFUL && playableUri != null
    /**
     * Failed and unknown states are neither active nor completed.
     */
    val active = status in setOf(DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED)
    // Downloads without a playable file get a placeholder URI keyed by the download id.
    fun item() = LibraryItem(playableUri ?: "tn-download:$id", title,
        (if (status == DownloadManager.STATUS_SUCCESSFUL && playableUri == null) "Completed file unavailable" else DownloadPolicy.status(status, reason)) + " · " + DownloadPolicy.progress(if (status == DownloadManager.STATUS_SUCCESSFUL && total >= 0) total else bytes, total),
        mime, downloadId = id)
}
