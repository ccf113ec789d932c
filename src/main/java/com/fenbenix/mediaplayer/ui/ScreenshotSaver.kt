/*
 * Saves a screenshot and then confirms it with a short toast.
 */
package com.fenbenix.mediaplayer.ui

import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlayerActivity.saveScreenshot(uri: Uri, bitmap: Bitmap) {
    // The blocking write runs on IO, and the toast shows only if it does not throw.
    withContext(Dispatchers.IO) { writeScreenshot(uri, bitmap) }
	Toast.makeText(this, "Screenshot saved", Toast.LENGTH_SHORT).show()
}
