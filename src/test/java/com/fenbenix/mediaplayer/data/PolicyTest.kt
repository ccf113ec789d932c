/*
 * Pins the exact user-facing messages and numbers of DownloadPolicy and PlaybackPolicy, and checks
 * that a PlaybackCheckpoint survives a JSON round trip while bad input is refused. Each assertion
 * feeds one input and compares the literal result, so any change of wording in the policies must
 * be mirrored here.
 */
package com.fenbenix.mediaplayer.data

import android.app.DownloadManager
import com.fenbenix.mediaplayer.playback.PlaybackCheckpoint
import com.fenbenix.mediaplayer.playback.PlaybackPolicy
import com.fenbenix.mediaplayer.playback.QueueEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PolicyTest {
    @Test
    fun downloadPolicyAllowsDirectHttpsFilesOnly() {
        assertNull(DownloadPolicy.error("https://example.invalid/video.mp4"))
        assertEquals("Unencrypted HTTP is disabled. Use an HTTPS source.", DownloadPolicy.error("http://example.invalid/a.mp4"))
        assertEquals("Only direct HTTPS files can be downloaded.", DownloadPolicy.error("rtsp://example.invalid/live"))
        // An upper-case .M3U8 path is still treated as adaptive, so the extension match ignores
        // case; the next line shows the MIME type is recognised even with a charset parameter
        // after it.
        assertEquals("Adaptive/offline stream downloads are not implemented. Choose a direct media file.", DownloadPolicy.error("https://example.invalid/Live/INDEX.M3U8"))
        assertEquals("Adaptive/offline stream downloads are not implemented. Choose a direct media file.", DownloadPolicy.error("https://example.invalid/a", "application/dash+xml; charset=utf-8"))
        // A failed status with reason 404 is reported as a server HTTP error.
        assertEquals("Failed: server HTTP 404", DownloadPolicy.status(DownloadManager.STATUS_FAILED, 404))
        // 2,500,000 of 10,000,000 bytes gives 2.5 and 10.0 in MB of 1,000,000 bytes, and 25
        // percent.
        assertEquals("2.5 / 10.0 MB · 25%", DownloadPolicy.progress(2_500_000, 10_000_000))
    }

    @Test
    fun playbackPolicyChecksStreamsQueuesResumeAndLoops() {
        // rtsp passes for playback, although the download policy above refuses it.
        assertNull(PlaybackPolicy.validateStream("rtsp://example.invalid/live"))
        assertEquals("Do not store passwords inside stream URLs.", PlaybackPolicy.validateStream("https://user:pw@example.invalid/a"))
        // A line break inside the URL makes it invalid.
        assertEquals("Enter a valid URL.", PlaybackPolicy.validateStream("https://a\nb"))
        assertEquals("Playlist metadata does not match its files.", PlaybackPolicy.queueError(listOf("a"), emptyList(), listOf("")))
        // Four titles of 30,000 characters each, 120,000 in all, exceed the size the queue's
        // metadata may take.
        assertEquals("Playlist metadata is too large for Android. Play a smaller selection.",
            PlaybackPolicy.queueError(List(4) { "a".repeat(30_000) }, List(4) { "" }, List(4) { "" }))
        // At 58 s of 60 s playback restarts from 0, because the position is this close to the end;
        // at 30 s of 60 s it resumes where it stopped.
        assertEquals(0L, PlaybackPolicy.resumePosition(58_000, 60_000))
        assertEquals(30_000L, PlaybackPolicy.resumePosition(30_000, 60_000))
        // A 400 ms A-B loop is too short to be valid.
        assertEquals(false, PlaybackPolicy.validLoop(1_000, 1_400))
    }

    @Test
    fun checkpointRoundTripsAndRefusesBadInput() {
        // The second entry has no MIME type, so the round trip must keep a missing MIME type as
        // well as a present one.
        val checkpoint = PlaybackCheckpoint(listOf(QueueEntry("content://media/external/audio/media/1", "Song", "audio/wav"),
            QueueEntry("file:///sdcard/b.mp4", "B")), 1, 4_000, 2, true)
        assertEquals(checkpoint, PlaybackCheckpoint.parse(checkpoint.json()))
        val http = PlaybackCheckpoint(listOf(QueueEntry("http://example.invalid/a", "A")), 0, 0).json()
        // A checkpoint holding an http URI can be written but is refused when parsed.
        assertThrows(IllegalArgumentException::class.java) { PlaybackCheckpoint.parse(http) }
        // With two entries, index 2 is out of range.
        assertThrows(IllegalArgumentException::class.java) { PlaybackCheckpoint.parse(checkpoint.copy(index = 2).json()) }
        // A negative position is clamped to 0, and repeat mode 5 does not make parse throw.
        assertEquals(0L, PlaybackCheckpoint.parse(checkpoint.copy(position = -30, repeatMode = 5).json()).position)
    }
}
