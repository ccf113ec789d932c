/*
 * Starts a new download or retries an existing one, then either refreshes the downloads screen or
 * explains where progress appears.
 */
package com.fenbenix.mediaplayer.ui

import com.fenbenix.mediaplayer.data.LibraryItem

import kotlinx.coroutines.CoroutineScope

class QueueDownloadAction(private val item: LibraryItem?, private val activity: MainActivity, private val retry: Long?) {
    suspend fun invoke(scope: CoroutineScope) {
        // A null item selects the retry path, and checkNotNull throws IllegalStateException if
        // retry is also null.
        if (item != null) activity.downloads.start(item) else activity.downloads.retry(checkNotNull(retry))
        if (activity.screen == Screen.DOWNLOADS) activity.showDownloads()
        else info(activity, "Download queued", "Open Library → Downloads for progress, failures, retry and cancellation. Android manages the background transfer. Files are removed on uninstall.")
    }
}
