/*
 * Backs up and restores the media library. snapshot reads playlists, favorites and bookmarks in
 * one transaction and keeps only entries whose URI BackupFormat.local accepts. merge sends a
 * backup through BackupFormat encode and decode, then adds it in one transaction, matching
 * playlists by name and occurrence so that merging again reuses the same rows.
 */
package com.fenbenix.mediaplayer.data

import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackupRepository(private val db: MediaDatabase) {

    /** Captures preferences and the library metadata whose URIs are local. */
    suspend fun snapshot(preferences: Map<String, Any>): LibraryBackup = withContext(Dispatchers.IO) {
        db.withTransaction {
            val dao = db.raw()
            // Sorting by id fixes the order of same-named playlists, which matches the id order
            // that merge uses to pair them.
            val allPlaylists = dao.backupPlaylists().sortedBy { it.id }
            require(allPlaylists.size <= 200)
            val favorites = dao.backupFavorites()
            val bookmarks = dao.backupBookmarks()
            // The limits apply to counts before local filtering, and any breach throws, which
            // aborts the whole snapshot.
            require(favorites.size <= 10000 && bookmarks.size <= 10000)
            LibraryBackup(
                preferences = preferences,
                favorites = favorites.filter { BackupFormat.local(it.uri) },
                playlists = allPlaylists.map { pl ->
                    val items = dao.backupItems(pl.id)
                    require(items.size <= 10000)
                    BackupPlaylist(pl.name, items.filter { BackupFormat.local(it.uri) }
                        .map { Favorite(it.uri, it.title, it.mimeType) })
                },
                bookmarks = bookmarks.filter { BackupFormat.local(it.uri) },
            )
        }
    }

    /** Adds backup favorites, playlists and bookmarks, reusing same-named playlists and skipping existing bookmarks. */
    suspend fun merge(backup: LibraryBackup) = withContext(Dispatchers.IO) {
        // Normalize the backup by passing it through the serialized format.
        val safeBackup = BackupFormat.decode(BackupFormat.encode(backup))
        db.withTransaction {
            val dao = db.raw()
            val existingPlaylistIds = dao.playlists().sortedBy { it.id }
                .groupBy { it.name }.mapValues { (_, list) -> list.map { it.id }.toMutableList() }
                .toMutableMap()
            val seenNames = mutableMapOf<String, Int>()
            safeBackup.favorites.forEach { dao.addFavorite(it) }
            for (playlist in safeBackup.playlists) {
                // With two backup playlists named "Mix" and one existing "Mix" with id 3, rank 0
                // reuses id 3. Rank 1 finds no candidate, so a new playlist is created and
                // appended to the list.
                val duplicateRank = seenNames[playlist.name] ?: 0
                seenNames[playlist.name] = duplicateRank + 1
                val candidates = existingPlaylistIds.getOrPut(playlist.name) { mutableListOf() }
                val playlistId = candidates.getOrNull(duplicateRank) ?: dao.createPlaylist(Playlist(name = playlist.name)).also {
                    candidates.add(it)
                }
                playlist.items.forEach { dao.addToPlaylist(PlaylistItem(playlistId, it.uri, it.title, mimeType = it.mimeType)) }
            }
            // The set holds existing pairs of uri and position. add returns false for pairs
            // already stored and for repeats within the backup, so each is inserted once.
            val seenBookmarks = dao.backupBookmarks()
                .also { require(it.size <= 10000) { "Too many existing bookmarks to merge safely." } }
                .map { it.uri to it.position }.toMutableSet()
            safeBackup.bookmarks.forEach {
                // copy(id = 0) keeps the backup's own id off the added row.
                if (seenBookmarks.add(it.uri to it.position)) dao.addBookmark(it.copy(id = 0))
            }
        }
    }
}
