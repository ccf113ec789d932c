package com.fenbenix.mediaplayer.data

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
    private val codec = AesGcmCodec(SecretKeySpec(ByteArray(32) { 1 }, "AES"), SecretKeySpec(ByteArray(32) { 2 }, "HmacSHA256"))
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), MediaDatabase::class.java)
        .allowMainThreadQueries().build().useCodec(codec)

    @Test
    fun networkSourcesAreStoredEncryptedUnderAnOpaqueKey() = runBlocking {
        val url = "https://example.invalid/live.m3u8?token=secret"
        val dao = db.media()
        dao.saveStream(SavedStream(url, "Live at $url", "application/x-mpegURL"))
        val row = db.raw().streams().single()
        assertTrue(row.uri.startsWith("tpuri:v1:"))
        assertEquals("Live at [network source]", row.title)
        assertFalse(db.raw().secret(row.uri)!!.ciphertext.contains("example"))
        assertEquals(url, dao.streams().single().uri)
        dao.removeStream(url)
        assertNull(db.raw().secret(row.uri))
    }

    @Test
    fun historyKeepsEarlierDurationAndLocalUrisAsTheyAre() = runBlocking {
        val dao = db.media()
        val uri = "content://media/external/audio/media/3"
        dao.record(History(uri, "Song", 1_000, 90_000, mimeType = "audio/wav"))
        dao.record(History(uri, "Song", 2_000, 0))
        assertEquals(History(uri, "Song", 2_000, 90_000, dao.history().single().updatedAt, "audio/wav"), dao.history().single())
        assertEquals(uri, db.raw().history().single().uri)
    }
}
