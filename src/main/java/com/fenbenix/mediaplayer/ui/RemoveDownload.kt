/*
 * Delegates removal to activity.downloads by the entry's id and treats a false result as a
 * failure.
 */
package com.fenbenix.mediaplayer.ui

import com.fenbenix.mediaplayer.data.DownloadEntry

// Removes a single download entry. Shows an info dialog if removal failed.
internal class RemoveDownload(
    private val activity: MainActivity,
    private val entry: DownloadEntry,
) {
    suspend operator fun invoke() {
        val removed = activity.downloads.remove(entry.id)
        if (!removed) {
            info(activity, "Downloads", "This download was already removed or could not be removed.")
        }
        // The refresh runs even after a failed removal, but only while the downloads screen is
        // showing.
        if (activity.screen == Screen.DOWNLOADS) activity.showDownloads()
    }
}
