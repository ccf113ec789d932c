/*
 * Checks that the Room database, once wired to a codec, stores network sources only as opaque
 * encrypted values while the DAO still hands callers the plain values. Each test compares two
 * views of one database: media() returns decoded rows as callers see them, and raw() returns what
 * is actually stored. The migration test writes a version-one schema by hand with plain SQL, then
 * opens it through Room with the migration, so the stored rows are converted on that first open.
 */
package com.fenbenix.mediaplayer.data

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.fenbenix.mediaplayer.security.AesGcmCodec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaDaoTest {
    /**
     * The codec takes one AES key and one HmacSHA256 key, built from fixed byte arrays so every
     * test gets the same codec.
     */
    private val codec = AesGcmCodec(SecretKeySpec(ByteArray(32) { 1 }, "AES"), SecretKeySpec(ByteArray(32) { 2 }, "HmacSHA256"))
    /**
     * An in-memory database with main-thread queries allowed, so each test instance starts empty
     * and the runBlocking DAO calls can run on the test thread; useCodec attaches the codec that
     * the DAO uses to encode and decode.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), MediaDatabase::class.java)
        .allowMainThreadQueries().build().useCodec(codec)

    @Test
    fun networkSourcesAreStoredEncryptedUnderAnOpaqueKey() = runBlocking {
        val url = "https://example.invalid/live.m3u8?token=secret"
        val dao = db.media()
        dao.saveStream(SavedStream(url, "Live at $url", "application/x-mpegURL"))
        // raw() skips decoding, so this is the stored row: its uri must be an opaque key with the
        // tpuri:v1: prefix, and the URL inside the title must be replaced by a placeholder.
        val row = db.raw().streams().single()
        assertTrue(row.uri.startsWith("tpuri:v1:"))
        assertEquals("Live at [network source]", row.title)
        // The secret row's ciphertext must not contain the host text, yet dao.streams() must still
        // return the full original URL.
        assertFalse(db.raw().secret(row.uri)!!.ciphertext.contains("example"))
        assertEquals(url, dao.streams().single().uri)
        // A favorite for the same URL keeps its secret alive after the stream is removed, so the
        // favorite still decodes to the URL.
        dao.addFavorite(Favorite(url, "Live"))
        dao.removeStream(url)
        assertEquals(url, dao.favorites().single().uri)
        dao.removeFavorite(url)
        // Once no row refers to it any more, the secret row is gone.
        assertNull(db.raw().secret(row.uri))
    }

    @Test
    fun historyKeepsEarlierDurationAndLocalUrisAsTheyAre() = runBlocking {
        val dao = db.media()
        val uri = "content://media/external/audio/media/3"
        // The first record carries duration 90000 and a MIME type; the second carries duration 0
        // and no MIME type.
        dao.record(History(uri, "Song", 1_000, 90_000, mimeType = "audio/wav"))
        dao.record(History(uri, "Song", 2_000, 0))
        // Expected: position 2000 from the newer record, with duration 90000 and audio/wav kept
        // from the earlier one, so a zero duration or a missing MIME type does not overwrite a
        // known value; updatedAt is read back from the row, so only the other fields are compared.
        assertEquals(History(uri, "Song", 2_000, 90_000, dao.history().single().updatedAt, "audio/wav"), dao.history().single())
        assertEquals(uri, db.raw().history().single().uri)
    }

    @Test
    fun migrationFromVersionOneMovesNetworkSourcesIntoSecrets() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val url = "https://example.invalid/live.m3u8"
        // Plain SQLiteDatabase builds the old schema without Room, so Room later finds version 1
        // and must run the migration.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("v1.db").apply { parentFile!!.mkdirs() }, null).use {
            listOf("favorites (uri TEXT NOT NULL, title TEXT NOT NULL, PRIMARY KEY(uri))",
                "history (uri TEXT NOT NULL, title TEXT NOT NULL, position INTEGER NOT NULL, duration INTEGER NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(uri))",
                "bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, uri TEXT NOT NULL, title TEXT NOT NULL, position INTEGER NOT NULL, timestamp INTEGER NOT NULL)",
                "stream_sources (uri TEXT NOT NULL, title TEXT NOT NULL, addedAt INTEGER NOT NULL, lastPlayedAt INTEGER NOT NULL, PRIMARY KEY(uri))",
                "playlists (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL)",
                "playlist_items (playlistId INTEGER NOT NULL, uri TEXT NOT NULL, title TEXT NOT NULL, addedAt INTEGER NOT NULL, PRIMARY KEY(playlistId, uri), FOREIGN KEY(playlistId) REFERENCES playlists(id) ON UPDATE NO ACTION ON DELETE CASCADE)",
            ).forEach { table -> it.execSQL("CREATE TABLE $table") }
            it.execSQL("CREATE INDEX index_playlist_items_playlistId ON playlist_items (playlistId)")
            // The network URL appears both in stream_sources and as the uri and title of a history
            // row, so the migration has to rewrite both tables.
            it.execSQL("INSERT INTO stream_sources VALUES (?, 'Live', 1, 1)", arrayOf(url))
            it.execSQL("INSERT INTO history VALUES (?, ?, 5000, 60000, 1)", arrayOf(url, "Live at $url"))
            it.version = 1
        }
        // The migration and useCodec get the same codec, so the secrets written during migration
        // decode later.
        val migrated = Room.databaseBuilder(context, MediaDatabase::class.java, "v1.db").addMigrations(MediaDatabase.migration(codec)).build().useCodec(codec)
        assertEquals(url, migrated.media().streams().single().uri)
        assertEquals(listOf(url, "Live at [network source]"), migrated.media().history().single().let { listOf(it.uri, it.title) })
        // The migrated history row is stored under an opaque key, while media() above returns the
        // URL and the masked title.
        assertTrue(migrated.raw().history().single().uri.startsWith("tpuri:v1:"))
        migrated.close()
    }
}
