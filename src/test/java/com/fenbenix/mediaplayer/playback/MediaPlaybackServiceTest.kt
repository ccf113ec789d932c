/*
 * Exercises the playback service end to end through a MediaController, the way the player screen
 * and the widget use it, with documents served from a temporary folder. The top-level helpers are
 * shared with other test files: wav writes playable silence, idleUntil pumps the main looper while
 * playback and storage threads run, newProcess clears cached singletons so the next get() starts
 * as a new process would, and connect builds a controller and waits for it. Each test installs the
 * host, connects, drives the session and then reads the persisted history or checkpoint; stop
 * releases the controller and destroys the service.
 */
package com.fenbenix.mediaplayer.playback

import android.app.Application
import android.content.ComponentName
import android.os.Bundle
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.fenbenix.mediaplayer.data.History
import com.fenbenix.mediaplayer.data.MediaDatabase
import com.fenbenix.mediaplayer.data.Settings
import com.fenbenix.mediaplayer.stubs.FolderDocumentsProvider
import com.fenbenix.mediaplayer.stubs.Host
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A PCM WAV of 8 kHz mono 16-bit silence. */
internal fun wav(file: File, seconds: Int = 10): File = file.apply {
    // 8000 samples per second of 2 bytes each (16-bit mono) give 16000 bytes per second, so the
    // default 10 seconds are 160000 data bytes.
    val data = 16_000 * seconds
    // A 44-byte header followed by the samples; ByteBuffer.allocate fills with zeros, so the
    // samples are silence, and WAV fields are little endian.
    writeBytes(ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
        // The RIFF size is 36 + data, the file size without the 8 bytes of the RIFF tag and size;
        // then a 16-byte fmt chunk with format 1 (PCM) and 1 channel.
        put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
        // Sample rate 8000, byte rate 16000, block align 2, 16 bits per sample, then the data
        // chunk and its length.
        putInt(8_000); putInt(16_000); putShort(2); putShort(16); put("data".toByteArray()); putInt(data)
    }.array())
}

/** Runs the main looper and the clock until check holds (playback and storage run on their own threads). */
internal fun idleUntil(check: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    do {
        // Advances the main looper by 10 ms of fake time, then sleeps 5 ms of real time so the
        // background threads get to run.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS); Thread.sleep(5)
        // Checked inside the loop, so a check that never holds fails the test after 15 s instead
        // of hanging.
        assertTrue("timed out", System.currentTimeMillis() < end)
    } while (!check())
}

/** What a new process starts with: no checkpoint or database held in memory. */
internal fun newProcess() = listOf(PlaybackPersistence::class.java, MediaDatabase::class.java)
    .forEach { it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) }

/**
 * buildAsync returns a future; idleUntil pumps the looper until it is done, so get() returns at
 * once.
 */
internal fun connect(app: Application): MediaController =
    MediaController.Builder(app, SessionToken(app, ComponentName(app, MediaPlaybackService::class.java))).buildAsync()
        .also { future -> idleUntil { future.isDone } }.get()

/**
 * A documents-provider uri for a file of that name in the docs folder, typed as audio/wav.
 */
internal fun entry(name: String) = QueueEntry(FolderDocumentsProvider.uriFor(name, tree = false).toString(), name, "audio/wav")

/** The playback service as a MediaController (the player screen, the widget) uses it. */
@RunWith(RobolectricTestRunner::class)
class MediaPlaybackServiceTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var docs: File
    private lateinit var controller: MediaController
    private val a = entry("a.wav")
    private val b = entry("b.wav")

    // newProcess runs before Host.install, so no database or checkpoint cached by an earlier test
    // carries over; both 10 s WAV files exist before the controller connects.
    @Before fun host() {
        newProcess()
        docs = tmp.newFolder("docs")
        wav(File(docs, "a.wav")); wav(File(docs, "b.wav"))
        Host.install(app, null, docs)
        controller = connect(app)
    }

    // The test that restores a checkpoint calls stop partway through, so the service is destroyed
    // there and installed again.
    @After fun stop() { controller.release(); Host.service?.destroy() }

    // Sends a custom command with the given name and arguments built by the lambda, waits for the
    // answer and returns only its result code.
    private fun send(name: String, args: Bundle.() -> Unit = {}): Int =
        controller.sendCustomCommand(SessionCommand(name, Bundle.EMPTY), Bundle().apply(args))
            .also { future -> idleUntil { future.isDone } }.get().resultCode

    // History writes are queued, so the persistence is flushed before the database is read; rows
    // are keyed by uri.
    private fun history() = runBlocking { PlaybackPersistence.get(app).flush(); MediaDatabase.get(app).media().history() }.associateBy { it.uri }

    @Test
    fun playsAQueueAndANewServiceRestoresItsEncryptedCheckpoint() {
        controller.setMediaItems(listOf(a.mediaItem(), b.mediaItem())); controller.prepare(); controller.play()
        // Both 10 s items play until the queue ends.
        idleUntil { controller.playbackState == Player.STATE_ENDED }
        assertEquals(1, controller.currentMediaItemIndex)
        val history = history()
        // Item a's stored position is at least 9000 of its 10000 ms.
        assertTrue(history.getValue(a.uri).position >= 9_000)
        assertEquals(10_000, history.getValue(b.uri).duration)
        // The checkpoint file must not contain the file name in plain text.
        assertFalse(File(app.noBackupFilesDir, "playback.v1").readText().contains("a.wav"))
        // The process ends and the service starts again; a toggle then plays the restored queue.
        stop(); newProcess()
        Host.install(app, null, docs)
        controller = connect(app)
        // The restored queue arrives asynchronously, so the test waits until both items are
        // present.
        idleUntil { controller.mediaItemCount == 2 }
        assertEquals(listOf(a.uri, b.uri), (0 until controller.mediaItemCount).map { controller.getMediaItemAt(it).mediaId })
        // The restored queue is at the last played item but idle; nothing plays until asked.
        assertEquals(1 to Player.STATE_IDLE, controller.currentMediaItemIndex to controller.playbackState)
        // A toggle on the restored, idle queue prepares and plays it to the end.
        assertEquals(SessionResult.RESULT_SUCCESS, send("TOGGLE_PLAYBACK"))
        idleUntil { controller.playbackState == Player.STATE_ENDED }
    }

    @Test
    fun openedItemResumesFromItsHistoryOnlyWithResumeOn() {
        // Both items have a stored position of 4000 of 10000 ms.
        PlaybackPersistence.get(app).run { recordHistory(History(a.uri, "a", 4_000, 10_000)); recordHistory(History(b.uri, "b", 4_000, 10_000)) }
        controller.setMediaItem(a.mediaItem()); controller.prepare()
        // The history lookup runs once the item is opened; its seek lands shortly after READY.
        idleUntil { controller.playbackState == Player.STATE_READY }
        // Each call pumps the looper once, 10 ms of fake and 5 ms of real time, so this gives the
        // resume seek about a second to land.
        repeat(100) { idleUntil { true } }
        assertEquals(4_000L, controller.currentPosition)
        // With resume off, item b opens at 0 although its history holds 4000.
        Settings(app).resume = false
        controller.setMediaItem(b.mediaItem())
        idleUntil { controller.currentMediaItem?.mediaId == b.uri && controller.playbackState == Player.STATE_READY }
        assertEquals(0L, controller.currentPosition)
    }

    @Test
    fun customCommandsAcceptOnlyValidRequests() {
        // With nothing loaded, a toggle is refused as an invalid state.
        assertEquals(SessionError.ERROR_INVALID_STATE, send("TOGGLE_PLAYBACK"))
        controller.setMediaItem(a.mediaItem()); controller.prepare()
        // The history lookup runs once the item is opened; its seek lands shortly after READY.
        idleUntil { controller.playbackState == Player.STATE_READY }
        // A 400 ms loop is refused, a loop ending at 20000 beyond the 10 s item is refused, and a
        // 1000 ms loop inside it is accepted.
        assertEquals(SessionError.ERROR_BAD_VALUE, send("SET_LOOP") { putLong("a", 1_000); putLong("b", 1_400) })
        assertEquals(SessionError.ERROR_BAD_VALUE, send("SET_LOOP") { putLong("a", 1_000); putLong("b", 20_000) })
        assertEquals(SessionResult.RESULT_SUCCESS, send("SET_LOOP") { putLong("a", 1_000); putLong("b", 2_000) })
        // 241 minutes is refused while 30 is accepted.
        assertEquals(SessionError.ERROR_BAD_VALUE, send("SLEEP_TIMER") { putLong("minutes", 241) })
        assertEquals(SessionResult.RESULT_SUCCESS, send("SLEEP_TIMER") { putLong("minutes", 30) })
        // Mode 5 is refused; mode 1 is accepted and stored in Settings.
        assertEquals(SessionError.ERROR_BAD_VALUE, send("DECODER_PREFERENCE") { putInt("mode", 5) })
        assertEquals(SessionResult.RESULT_SUCCESS, send("DECODER_PREFERENCE") { putInt("mode", 1) })
        assertEquals(1, Settings(app).decoderPreference)
        // Subtitle files are accepted only inside cacheDir/subtitles: a file outside it, and a
        // path that climbs out through .., are both refused.
        val subtitles = File(app.cacheDir, "subtitles").apply { mkdirs() }
        val outside = File(app.cacheDir, "outside.srt").apply { writeText("1\n00:00:01,000 --> 00:00:02,000\nHi\n") }
        fun subtitle(file: File, mime: String = "application/x-subrip") =
            send("EXTERNAL_SUBTITLE") { putString("mediaId", a.uri); putString("uri", "file://${file.path}"); putString("mime", mime) }
        assertEquals(SessionError.ERROR_BAD_VALUE, subtitle(outside))
        assertEquals(SessionError.ERROR_BAD_VALUE, subtitle(File(subtitles, "../outside.srt")))
        val inside = outside.copyTo(File(subtitles, "a.srt"))
        // Even inside the folder, a text/plain MIME type is refused; the subrip type is accepted.
        assertEquals(SessionError.ERROR_BAD_VALUE, subtitle(inside, "text/plain"))
        assertEquals(SessionResult.RESULT_SUCCESS, subtitle(inside))
        // Reads the service's private session by reflection to check that the subtitle was
        // attached to the player's current item.
        val player = (MediaPlaybackService::class.java.getDeclaredField("session").apply { isAccessible = true }.get(Host.service!!.get()) as MediaSession).player
        assertEquals("file://${inside.path}", player.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single().uri.toString())
        // Only the seven commands are offered, so the controller itself refuses any other.
        assertTrue(send("NO_SUCH_COMMAND") != SessionResult.RESULT_SUCCESS)
    }

    @Test
    fun playPressedWithAnEmptyQueueResumesTheCheckpoint() {
        // The checkpoint is saved directly, so play on an empty queue must load it and land on
        // item b at index 1.
        PlaybackPersistence.get(app).save(PlaybackCheckpoint(listOf(a, b), 1, 2_000))
        controller.play()
        idleUntil { controller.mediaItemCount == 2 }
        assertEquals(b.uri, controller.currentMediaItem!!.mediaId)
    }
}
