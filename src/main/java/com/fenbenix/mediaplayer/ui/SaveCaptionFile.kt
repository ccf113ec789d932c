/*
 * Writes adjusted subtitle text off the main thread, then confirms.
 */
package com.fenbenix.mediaplayer.ui

import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlayerActivity.saveCaptionFile(uri: Uri, text: String) {
    withContext(Dispatchers.IO) { writeCaptionFile(uri, text) }
    // Shown only after the write returned without throwing.
    Toast.makeText(this, "Adjusted subtitles saved", Toast.LENGTH_SHORT).show()
}
