/*
 * Pairs a playlist name with its ordered list of Favorite items.
 */
package com.fenbenix.mediaplayer.data

data class BackupPlaylist(val name: String, val items: List<Favorite>)
