/*
 * Polls the downloads screen from a coroutine. Failures become a status hint, and cancellation
 * still ends the loop.
 */
package com.fenbenix.mediaplayer.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class DownloadsRefreshLoop(private val activity: MainActivity) {
    // Refreshes the downloads screen every two seconds while it is shown.
    suspend operator fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            // The wait comes first, so the first refresh happens about two seconds after the loop
            // starts.
            delay(2_000)
            if (activity.screen == Screen.DOWNLOADS) {
                try {
                    activity.refreshDownloads()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // The screen is checked again because the user may have navigated away during
                    // the refresh.
                    if (activity.screen == Screen.DOWNLOADS) activity.status.text = "Cannot refresh downloads. Tap Refresh to try again."
                }
            }
        }
    }
}
