/*
 * Runs a UI action and shows failures through info with a fallback message.
 */
package com.fenbenix.mediaplayer.ui

import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

internal suspend fun PlayerActivity.runUiAction(scope: CoroutineScope, action: suspend CoroutineScope.() -> Unit) {
    try {
        scope.action()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        info(this, "Action unavailable", error.message ?: "Check storage access and try again.")
    }
}
