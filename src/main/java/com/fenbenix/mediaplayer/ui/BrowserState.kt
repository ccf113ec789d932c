/*
 * Keeps the browser's mutable navigation, search, clipboard, selection and pending-request state
 * in a ViewModel so it survives configuration changes; callers read and change its fields
 * directly.
 */
package com.fenbenix.mediaplayer.ui

import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.ViewModel

import com.fenbenix.mediaplayer.data.FileSelection
import com.fenbenix.mediaplayer.data.IndexedFolder
import com.fenbenix.mediaplayer.data.LibraryItem

internal class BrowserState : ViewModel() {
    val parents = mutableListOf<DocumentFile>()
    val searches = mutableMapOf<Screen, String>()
    /**
     * Keyed by a Boolean, so it holds at most two folders.
     */
    val mediaFolders = mutableMapOf<Boolean, IndexedFolder>()
    var pendingDownload: LibraryItem? = null
    var pendingRetry: Long? = null
    var clipboard: Pair<DocumentFile, Boolean>? = null
    var folder: DocumentFile? = null
    var settingsDetails = false
    val selection = FileSelection()
}
