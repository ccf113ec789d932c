/*
 * One media entry with its URI, title, detail line, MIME type and optional extras.
 */
package com.fenbenix.mediaplayer.data

data class LibraryItem(
    val uri: String,
    val title: String,
    val detail: String = "",
    val mimeType: String = "",
    val artworkUri: String? = null,
    val indexedFolder: IndexedFolder? = null,
    val downloadId: Long? = null
)
