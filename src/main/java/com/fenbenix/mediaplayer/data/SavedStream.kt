/*
 * Holds a stream's URI and title, with an optional MIME type that defaults to empty.
 */
package com.fenbenix.mediaplayer.data

data class SavedStream(
    val uri: String,
    val title: String,
    val mimeType: String = "",
)
