/*
 * Declares the Room data-access interface over the favorites, history, bookmarks, stream sources,
 * playlists and URI secrets tables, with every call suspending. Most inserts replace an existing
 * row on a key conflict. Playlist membership uses ignore instead, so re-adding a URI keeps its
 * first addedAt. The backup queries return whole tables unordered, and playlist items are read one
 * playlist id at a time.
 */
package com.fenbenix.mediaplayer.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RawMediaDao {
    @Query("SELECT * FROM favorites")
    suspend fun favorites(): List<Favorite>

    /**
     * Returns true when at least one favorite has this exact URI string.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE uri=:uri)")
    suspend fun isFavorite(uri: String): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addFavorite(value: Favorite)

    @Query("DELETE FROM favorites WHERE uri=:uri")
    suspend fun removeFavorite(uri: String)

    @Query("SELECT * FROM history ORDER BY updatedAt DESC")
    suspend fun history(): List<History>

    /**
     * Returns null when this URI has no history row.
     */
    @Query("SELECT * FROM history WHERE uri=:uri")
    suspend fun historyFor(uri: String): History?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun record(value: History)

    @Query("SELECT * FROM bookmarks WHERE uri=:uri ORDER BY timestamp")
    suspend fun bookmarks(uri: String): List<Bookmark>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addBookmark(value: Bookmark)

    /**
     * Streams are ordered by last played time, and ties are broken by the time they were added,
     * newest first.
     */
    @Query("SELECT * FROM stream_sources ORDER BY lastPlayedAt DESC, addedAt DESC")
    suspend fun streams(): List<SavedStream>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveStream(value: SavedStream)

    @Query("DELETE FROM stream_sources WHERE uri=:uri")
    suspend fun removeStream(uri: String)

    /**
     * Keeps the rows whose URI is among the 200 most recently updated and deletes the rest, so
     * with 200 or fewer rows nothing changes.
     */
    @Query("""
        DELETE FROM history WHERE uri NOT IN
        (SELECT uri FROM history ORDER BY updatedAt DESC LIMIT 200)
    """)
    suspend fun trimHistory()

    @Query("SELECT * FROM playlists ORDER BY name")
    suspend fun playlists(): List<Playlist>

    /**
     * Returns the row id Room reports for the inserted playlist.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun createPlaylist(value: Playlist): Long

    /**
     * The foreign key's cascade also removes every item of the deleted playlist.
     */
    @Query("DELETE FROM playlists WHERE id=:id")
    suspend fun deletePlaylist(id: Long)

    @Query("SELECT * FROM playlist_items WHERE playlistId=:id ORDER BY addedAt")
    suspend fun playlistItems(id: Long): List<PlaylistItem>

    /**
     * A duplicate playlist and URI pair leaves the existing row untouched.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun addToPlaylist(value: PlaylistItem)

    @Query("DELETE FROM playlist_items WHERE playlistId=:id AND uri=:uri")
    suspend fun removeFromPlaylist(id: Long, uri: String)

    @Query("SELECT * FROM favorites")
    suspend fun backupFavorites(): List<Favorite>

    @Query("SELECT * FROM playlists")
    suspend fun backupPlaylists(): List<Playlist>

    @Query("SELECT * FROM playlist_items WHERE playlistId=:id")
    suspend fun backupItems(id: Long): List<PlaylistItem>

    @Query("SELECT * FROM bookmarks")
    suspend fun backupBookmarks(): List<Bookmark>

    /**
     * Returns null when no secret is stored under this id.
     */
    @Query("SELECT * FROM uri_secrets WHERE id=:id")
    suspend fun secret(id: String): UriSecret?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putSecret(secret: UriSecret)

    // Drops secrets that no saved stream, favorite, history row, playlist item or bookmark refers to any more
    @Query("DELETE FROM uri_secrets WHERE id NOT IN (SELECT uri FROM stream_sources UNION SELECT uri FROM favorites UNION SELECT uri FROM history UNION SELECT uri FROM playlist_items UNION SELECT uri FROM bookmarks)")
    suspend fun collectSecrets()

    /**
     * Removes every history row with no limit or filter.
     */
    @Query("DELETE FROM history")
    suspend fun clearHistory()
}
