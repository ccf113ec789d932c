/*
 * Bundles preferences, favorites, playlists and bookmarks for backup; summary() reports the counts
 * and explains how a restore merges them.
 */
package com.fenbenix.mediaplayer.data

data class LibraryBackup(
    val preferences: Map<String, Any>,
    val favorites: List<Favorite>,
    val playlists: List<BackupPlaylist>,
    val bookmarks: List<Bookmark>
) { fun summary() = "${favorites.size} favorites, ${playlists.size} playlists, ${bookmarks.size} bookmarks. Existing collections are kept; matching entries are merged. Rechoose files/folders if Android access is no longer granted." }
