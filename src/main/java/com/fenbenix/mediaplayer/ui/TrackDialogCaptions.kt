/*
 * Removes a track's captions, clears the shown captions and reopens that type's track dialog.
 */
package com.fenbenix.mediaplayer.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun PlayerActivity.clearCaptionsForTrack(type: Int, id: String) {
    // NonCancellable lets removal finish even if the caller is cancelled.
    withContext(NonCancellable + Dispatchers.IO) { removeCaption(id) }
    ui.captions = null
    renderCaptions()
    trackDialog(type)
}
