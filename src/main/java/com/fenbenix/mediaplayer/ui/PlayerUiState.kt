/*
 * Keeps screen-level player values in a ViewModel so they survive Activity recreation; each field
 * is mutable and starts as null or false.
 */
package com.fenbenix.mediaplayer.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModel
import com.fenbenix.mediaplayer.subtitle.ExternalCaptions

/** Small UI-only state retained across Activity recreation. */
class PlayerUiState : ViewModel() {
    var subtitleGestures = false
    var subtitleExport: String? = null
    var screenshot: Bitmap? = null
    var captions: ExternalCaptions? = null
    var pendingSubtitle: Uri? = null
    var pendingSubtitleMediaId: String? = null
}
