/*
 * Looks up a content URI's display name through the content resolver.
 */
package com.fenbenix.mediaplayer.ui

import android.net.Uri
import android.provider.OpenableColumns

import kotlinx.coroutines.CoroutineScope

class DisplayNameLoader(private val activity: MainActivity, private val uri: Uri) {
    suspend operator fun invoke(scope: CoroutineScope): String {
        val cursor = activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        cursor?.use {
            // An absent cursor, an empty result or a null name all fall through to "Media".
            if (it.moveToFirst()) it.getString(0)?.let { name -> return name }
        }
        return "Media"
    }
}
