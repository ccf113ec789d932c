/*
 * Writes a bitmap as full-quality PNG into the content URI, replacing any earlier content.
 */
package com.fenbenix.mediaplayer.ui

import android.graphics.Bitmap
import android.net.Uri

internal fun PlayerActivity.writeScreenshot(uri: Uri, bitmap: Bitmap) {
    // Throws if the stream cannot be opened or compression fails.
    checkNotNull(contentResolver.openOutputStream(uri, "wt")).use { stream ->
        check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
    }
}
