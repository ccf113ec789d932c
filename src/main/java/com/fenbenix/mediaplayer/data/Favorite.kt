/*
 * Holds a saved media reference: URI, title and a MIME type that defaults to empty.
 */
package com.fenbenix.mediaplayer.data

data class Favorite(
    val uri: String,
    val title: String,
    val mimeType: String = "",
)
