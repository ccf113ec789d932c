/*
 * Overwrites the document at a content URI with text.
 */
package com.fenbenix.mediaplayer.ui

import android.net.Uri

internal fun PlayerActivity.writeCaptionFile(uri: Uri, text: String) {
    // Mode "wt" truncates existing content, and a null stream fails here.
    checkNotNull(contentResolver.openOutputStream(uri, "wt")).bufferedWriter().use { it.write(text) }
}
