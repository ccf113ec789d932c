/*
 * Wraps a UI action so that failures show an info dialog instead of crashing, while cancellation
 * still propagates.
 */
package com.fenbenix.mediaplayer.ui

import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

internal suspend fun CoroutineScope.runUi(activity: MainActivity, action: suspend CoroutineScope.() -> Unit) {
    try {
        action()
    } catch (cancelled: CancellationException) {
        // Rethrown so that a cancelled coroutine stops instead of reporting an error.
        throw cancelled
    } catch (error: Exception) {
        activity.info("Action unavailable", error.message ?: "Check storage access and try again.")
    }
}
