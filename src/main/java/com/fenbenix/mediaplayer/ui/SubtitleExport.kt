/*
 * Builds adjusted SRT text off the main thread, then launches saveCaptions with a suggested name.
 */
package com.fenbenix.mediaplayer.ui

import com.fenbenix.mediaplayer.subtitle.ExternalCaptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlayerActivity.exportSubtitles(captions: ExternalCaptions) {
    // The text is stored in ui.subtitleExport before the launch call below.
    ui.subtitleExport = withContext(Dispatchers.Default) { captions.exportSrt() }
    saveCaptions.launch("TN-Player-adjusted-subtitles.srt")
}
