/*
 * Resolves a URI's display name off the main thread and then plays it as a library item.
 */
package com.fenbenix.mediaplayer.ui

import android.net.Uri

import com.fenbenix.mediaplayer.data.LibraryItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OpenFileAction(private val activity: MainActivity, private val uri: Uri) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Only the name query runs on the IO dispatcher. The play call resumes on the caller's
        // context.
        val name = withContext(Dispatchers.IO) { DisplayNameLoader(activity, uri).invoke(this) }
        activity.play(LibraryItem(uri.toString(), name))
    }
}
