/*
 * Maps media records between callers and Room storage so that network URIs (http, https, rtsp) are
 * never stored in clear: writes replace them with a "tpuri:v1:" key and save an encrypted copy,
 * and reads turn keys back into URIs. Lookups and deletes compute the same key with id() without
 * writing anything. Every public call runs on Dispatchers.IO. Writes run in one transaction that
 * ends with raw.collectSecrets(). Titles are sanitized before every insert.
 */
package com.fenbenix.mediaplayer.data

import androidx.room.withTransaction
import com.fenbenix.mediaplayer.security.SecretCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MediaDao(
    private val db: MediaDatabase,
    private val codec: SecretCodec
) {
    private val raw = db.raw()

    // Network sources are stored under an opaque id; local URIs are kept as they are.
    private fun id(uri: String) = if (uri.isNetwork()) "tpuri:v1:" + codec.identifier(uri) else uri
    private fun String.isNetwork() =
        startsWith("https:", true) || startsWith("http:", true) || startsWith("rtsp:", true)

    // Keeps network addresses out of stored titles.
    private fun String.sanitizedTitle() = replace(Regex("(?i)(?:https?|rtsp)://\\S+"), "[network source]").take(1024)

    // Saves the encrypted URI for network sources and returns the key to store instead.
    private suspend fun protect(uri: String): String {
        val key = id(uri)
        // Only network URIs get a different key, so local URIs add no secret row; the key is
        // passed to encrypt and decrypt alongside the data.
        if (key != uri) raw.putSecret(UriSecret(key, codec.encrypt(uri, key)))
        return key
    }

    private suspend fun reveal(key: String): String {
        if (!key.startsWith("tpuri:v1:")) return key
        // A missing secret row throws here, and since the list readers map every row through
        // reveal, one missing row fails the whole list.
        val row = raw.secret(key) ?: throw IllegalStateException("Saved source is unavailable. Please add it again.")
        return codec.decrypt(row.ciphertext, key)
    }

    private suspend fun <T> read(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }
    /**
     * The block and collectSecrets share one transaction, so both commit or roll back together.
     */
    private suspend fun <T> write(block: suspend () -> T): T = withContext(Dispatchers.IO) {
        db.withTransaction {
            val result = block()
            raw.collectSecrets()
            result
        }
    }

    suspend fun history(): List<History> = read { raw.history().map { it.copy(uri = reveal(it.uri)) } }
    suspend fun historyFor(uri: String): History? = read { raw.historyFor(id(uri))?.let { it.copy(uri = reveal(it.uri)) } }
    suspend fun record(value: History): Unit = write {
        val key = protect(value.uri)
        // The earlier row is read before it is overwritten, so blank fields can keep stored
        // values: a duration of 0 with a previous 5000 stores 5000, and with no previous row it
        // stores 0.
        val previous = raw.historyFor(key)
        raw.record(
            value.copy(
                uri = key,
                title = value.title.sanitizedTitle(),
                duration = value.duration.takeIf { it > 0L } ?: previous?.duration ?: 0L,
                mimeType = value.mimeType.ifBlank { previous?.mimeType.orEmpty() }
            )
        )
        // Trimming runs in the same transaction, after the new row is in place.
        raw.trimHistory()
    }
    suspend fun clearHistory(): Unit = write { raw.clearHistory() }

    suspend fun favorites(): List<Favorite> = read { raw.favorites().map { it.copy(uri = reveal(it.uri)) } }
    /**
     * id() only derives the key, so checking a favorite never writes a secret.
     */
    suspend fun isFavorite(uri: String): Boolean = read { raw.isFavorite(id(uri)) }
    suspend fun addFavorite(value: Favorite): Unit = write { raw.addFavorite(value.copy(uri = protect(value.uri), title = value.title.sanitizedTitle())) }
    suspend fun removeFavorite(uri: String): Unit = write { raw.removeFavorite(id(uri)) }

    suspend fun streams(): List<SavedStream> = read { raw.streams().map { it.copy(uri = reveal(it.uri)) } }
    suspend fun saveStream(value: SavedStream): Unit = write { raw.saveStream(value.copy(uri = protect(value.uri), title = value.title.sanitizedTitle())) }
    suspend fun removeStream(uri: String): Unit = write { raw.removeStream(id(uri)) }

    /**
     * Playlist rows carry no URI, so they need no reveal.
     */
    suspend fun playlists(): List<Playlist> = read { raw.playlists() }
    suspend fun createPlaylist(value: Playlist): Long = write { raw.createPlaylist(value) }
    suspend fun deletePlaylist(id: Long): Unit = write { raw.deletePlaylist(id) }

    suspend fun playlistItems(id: Long): List<PlaylistItem> = read { raw.playlistItems(id).map { it.copy(uri = reveal(it.uri)) } }
    suspend fun addToPlaylist(value: PlaylistItem): Unit = write { raw.addToPlaylist(value.copy(uri = protect(value.uri), title = value.title.sanitizedTitle())) }
    suspend fun removeFromPlaylist(playlistId: Long, uri: String): Unit = write { raw.removeFromPlaylist(playlistId, id(uri)) }

    suspend fun addBookmark(value: Bookmark): Unit = write { raw.addBookmark(value.copy(uri = protect(value.uri), title = value.title.sanitizedTitle())) }
    suspend fun bookmarks(uri: String): List<Bookmark> = read { raw.bookmarks(id(uri)).map { it.copy(uri = reveal(it.uri)) } }
}
