/*
 * Drives PlayerActivity and the playback service end to end. @Before writes a 10 s WAV into a
 * temporary docs folder and calls Host.install with that folder, and each test then calls open,
 * which launches the screen with an intent and polls until a condition holds. The service's
 * ExoPlayer is read out of its private session field on every access, so assertions check the live
 * player and not only the screen's controller. UI steps go through click, toast and pick. These
 * search the showing dialog and then the activity window by visible text or content description,
 * and they wait through until, which advances the main looper and sleeps in real time up to a 10 s
 * deadline.
 */
package com.fenbenix.mediaplayer.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.test.core.app.ApplicationProvider
import com.fenbenix.mediaplayer.data.MediaDatabase
import com.fenbenix.mediaplayer.data.PlayerShortcut
import com.fenbenix.mediaplayer.data.Settings
import com.fenbenix.mediaplayer.playback.MediaPlaybackService
import com.fenbenix.mediaplayer.playback.PlaybackPersistence
import com.fenbenix.mediaplayer.playback.newProcess
import com.fenbenix.mediaplayer.stubs.FolderDocumentsProvider
import com.fenbenix.mediaplayer.stubs.Host
import com.fenbenix.mediaplayer.stubs.PacedAudioTrack
import com.fenbenix.mediaplayer.subtitle.CaptionRepository
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** One test a job of the player screen, through the real screen and the real service, on a generated 10 s WAV. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class PlayerActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Folder holding the WAV, the files pick creates and the exports the assertions read back.
     */
    private lateinit var docs: File
    /**
     * Document URI string of song.wav; it is the queue entry and the key the assertions use for
     * mediaId, favourites, bookmarks, history and captions.
     */
    private lateinit var song: String
    /**
     * Replaced by each open; roots, find and pick always work on the most recent screen.
     */
    private lateinit var activity: PlayerActivity

    @Before fun host() {
        newProcess() // no history from another test
        docs = tmp.newFolder("docs")
        // 8,000 samples per second × 2 bytes × 10 s = 160,000 bytes of mono 16-bit PCM, which
        // gives the 10 s duration the tests rely on.
        val data = 8_000 * 2 * 10
        // Standard 44-byte little-endian WAV header: the RIFF size is 36 + data, the fmt chunk is
        // 16 bytes with format 1 (PCM) and 1 channel at 8,000 Hz, the byte rate is 8,000 × 2 =
        // 16,000 and block align is 2.
        File(docs, "song.wav").writeBytes(ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
            putInt(8_000); putInt(16_000); putShort(2); putShort(16); put("data".toByteArray()); putInt(data)
        }.array())
        // tree = false gives a single-document URI, the kind a picker returns, not a folder tree.
        song = FolderDocumentsProvider.uriFor("song.wav", tree = false).toString()
        Host.install(app, null, docs)
    }

    /**
     * Destroys the service, if one was started, so the next test builds a fresh one.
     */
    @After fun stop() { Host.service?.destroy() }

    /**
     * Re-read on every use, so it follows whichever service is current. The !! throws if no
     * service is running yet.
     */
    private val player get() = MediaPlaybackService::class.java.getDeclaredField("session").apply { isAccessible = true }
        .get(Host.service!!.get()).let { (it as MediaSession).player as ExoPlayer }

    /**
     * By default it waits until both the service's player and the screen's controller report
     * STATE_ENDED, so the 10 s file has played through once; the tests that need a playing state
     * pass their own check.
     */
    private fun open(extras: Boolean = true, done: () -> Boolean = { player.playbackState == Player.STATE_ENDED && activity.controller?.playbackState == Player.STATE_ENDED }) {
        val intent = Intent(app, PlayerActivity::class.java)
        // queue, titles and mimes are parallel lists, each with one entry here.
        if (extras) intent.putStringArrayListExtra("queue", arrayListOf(song)).putStringArrayListExtra("titles", arrayListOf("Song"))
            .putStringArrayListExtra("mimes", arrayListOf("audio/wav"))
        // setup() takes the activity through create, start and resume, so its views exist before
        // the wait.
        activity = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        until(done)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)

    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Each round advances the main looper and sleeps 5 ms of real time so the player threads
        // move on. On timeout the message lists every visible text and the latest toast.
        while (!check()) { idle(); Thread.sleep(5); assertTrue("timed out " + roots().flatMap(::all).mapNotNull { (it as? TextView)?.text } + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end) }
    }

    /**
     * The latest dialog comes first, and only while it is showing, so its views win over
     * same-named views in the activity.
     */
    private fun roots() = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, activity.window.decorView)

    private fun find(view: View, text: String): View? {
        // Only shown views match, and text and content description must equal the whole string.
        if (view.isShown && ((view as? TextView)?.text?.toString() == text || view.contentDescription?.toString() == text)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * Pre-order flattening of the view tree.
     */
    private fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun find(text: String) = roots().firstNotNullOfOrNull { find(it, text) }

    private fun click(text: String) {
        until { find(text) != null }
        var view = find(text)!!
        // Climbs to the first clickable ancestor, or stops at a ListView row, because rows are
        // clicked through the list.
        while (!view.isClickable && view.parent !is ListView) view = view.parent as View
        val list = view.parent as? ListView
        // performItemClick on the row's position goes through the list's item-click listener, as a
        // tap on a dialog list entry does.
        if (list != null) list.performItemClick(view, list.getPositionForView(view), 0) else view.performClick()
        idle()
    }

    /**
     * Only the latest toast is compared, so an expected toast that another one replaces before a
     * poll is missed.
     */
    private fun toast(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    /** Answers the document picker the screen opened with the file at path in docs. */
    private fun pick(path: String) {
        until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        // The file is created before the result is returned, so the returned document URI names an
        // existing file.
        File(docs, path).createNewFile()
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(FolderDocumentsProvider.uriFor(path, tree = false)))
        idle()
    }

    @Test fun j22PlaysTheIntentQueueShowsItAndSeeks() {
        // A 3,000 ms seek step is what gives the back button its "−3 s" label.
        Settings(app).seekMs = 3_000
        var ended = 0
        val seeks = mutableListOf<Long>()
        player.addListener(object : Player.Listener {
            // open already waits for the first end, so ended is 1 after it. Seeking back 3 s from
            // the 10 s end gives 7,000 ms and plays to the end again (2), and Play after the end
            // restarts from 0 (3).
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) ended++ }
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks += new.positionMs
            }
        })
        open()
        assertEquals("Song", activity.title.text.toString())
        assertEquals(song, player.currentMediaItem!!.mediaId)
        // 0:10 is the duration of the 10 s WAV.
        until { find("0:10") != null }
        click("−3 s")
        until { 7_000L in seeks && ended == 2 }
        click("Play") // ended: starts again from the beginning
        until { ended == 3 }
        // Opened without extras, the screen shows what the service plays.
        open(extras = false)
        assertEquals("Song", activity.title.text.toString())
    }

    @Config(shadows = [PacedAudioTrack::class])
    @Test fun j22ReopeningTheLoadedItemResumesWhereItStopped() {
        // Waits for playback to be running instead of finished.
        open { player.isPlaying }
        until { player.currentPosition >= 1_000 }
        click("Pause")
        until { !player.isPlaying }
        val stopped = player.currentPosition
        open { player.isPlaying } // the same item again, while it is still loaded
        // Reopening with the same item keeps the position: it must fall within a second of where
        // it was paused, not back at 0.
        assertTrue(player.currentPosition in stopped until stopped + 1_000)
        click("Pause")
        until { !player.isPlaying }
        // The history is flushed before it is read, so the position saved on pause is in the
        // database.
        val history = runBlocking { PlaybackPersistence.get(app).flush(); MediaDatabase.get(app).media().history() }
        assertTrue(history.first { it.uri == song }.position >= stopped)
    }

    @Test fun j23FavoriteAndBookmarks() {
        open()
        val dao = MediaDatabase.get(app).media()
        click("Favorite"); toast("Favorite saved")
        assertTrue(runBlocking { dao.isFavorite(song) })
        click("Bookmarks"); toast("No bookmarks for this item.")
        // Paused, the position stays exactly at each seek target while the bookmark is taken.
        player.pause()
        for (at in listOf(2_000L, 6_000L)) {
            player.seekTo(at)
            // The bookmark is clicked only once the screen's controller reports the new position.
            until { activity.controller!!.currentPosition == at }
            click("Bookmark")
            until { runBlocking { dao.bookmarks(song) }.map { it.position }.contains(at) }
        }
        // A bookmark carries the item's title.
        assertEquals("Song", runBlocking { dao.bookmarks(song) }.first().title)
        // 2,000 ms shows as "Bookmark at 0:02", and choosing it seeks back there.
        click("Bookmarks"); click("Bookmark at 0:02")
        until { activity.controller!!.currentPosition == 2_000L }
    }

    @Test fun j24ToolsSheetRunsToolsAndCustomisesShortcuts() {
        open()
        click("Tools")
        // Each shortcut's button is in the sheet exactly when the saved shortcut set holds it; the
        // name labels a failing shortcut.
        PlayerShortcut.values().forEach { assertEquals(it.name, it in Settings(app).playerShortcuts, find(it.label) != null) }
        click("Playback speed"); click("2.0×")
        until { player.playbackParameters.speed == 2f }
        click("Tools"); click("Video display")
        // Choosing Video display turns the stored setting to false.
        assertEquals(false, Settings(app).videoDisplay)
        // Mute is ticked in the list and saved, which adds it to the stored shortcuts.
        click("Customise items"); click("Mute"); click("Save")
        assertTrue(PlayerShortcut.MUTE in Settings(app).playerShortcuts)
        click("Mute") // now a shortcut button on the player
        until { player.volume == 0f }
    }

    @Test fun j25EffectsSleepTimerABRepeatAndDecoder() {
        open()
        // Sleep timer is added as a shortcut first, so its button is on the player.
        click("Tools"); click("Customise items"); click("Sleep timer"); click("Save")
        click("Sleep timer"); click("15 minutes"); toast("Pausing in 15 minutes")
        // Paused at 1,000 ms, A is set there.
        player.pause(); player.seekTo(1_000)
        until { activity.controller!!.currentPosition == 1_000L }
        click("A–B repeat"); toast("A–B repeat: point A set")
        click("A–B repeat") // B at A + 0 ms is refused, and the refusal is shown
        until { find("The player did not accept this value.") != null }; click("OK")
        player.seekTo(5_000)
        until { activity.controller!!.currentPosition == 5_000L }
        // With B at 5,000 ms the range 1,000–5,000 ms is accepted, and one more press turns it
        // off.
        click("A–B repeat"); toast("A–B repeat on")
        click("A–B repeat"); toast("A–B repeat off")
        click("Decoder"); click("Prefer software"); toast("Decoder changed")
        // Prefer software is stored as decoder preference 2.
        assertEquals(2, Settings(app).decoderPreference)
    }

    @Test fun j25EqualizerAndBassAreAppliedAndStored() {
        // Set before open, so both buttons are on the screen when it appears.
        Settings(app).playerShortcuts = setOf(PlayerShortcut.EQUALIZER, PlayerShortcut.EFFECTS)
        open()
        click("Equalizer"); click("Equalizer on")
        sliders().first().progress = 2_000 // 60 Hz band: -1500 + 2000 = 500 mB
        click("Apply"); toast("Equalizer applied")
        // Only the first of the five stored bands changed.
        assertEquals("500,0,0,0,0" to true, Settings(app).eqLevels to Settings(app).eqEnabled)
        click("Audio effects"); sliders().first().progress = 600
        click("Apply"); toast("Audio effects applied")
        assertEquals(600, Settings(app).bass)
    }

    /**
     * Waits for a dialog with Apply, then returns its SeekBars in tree order, so the first one is
     * the top slider.
     */
    private fun sliders(): List<SeekBar> { until { find("Apply") != null }; return roots().flatMap(::all).filterIsInstance<SeekBar>() }

    @Test fun j26ScreenshotIsSavedToTheChosenFile() {
        Settings(app).playerShortcuts = setOf(PlayerShortcut.SCREENSHOT)
        open()
        click("Screenshot")
        pick("shot.png")
        toast("Screenshot saved")
        // Bytes 1–3 of a PNG file's signature spell PNG.
        assertEquals("PNG", File(docs, "shot.png").readBytes().copyOfRange(1, 4).decodeToString())
    }

    @Test fun j27ImportsAdjustsReloadsExportsAndRemovesSubtitles() {
        // One cue from 0 s to 20 s, with bold markup.
        File(docs, "film.srt").writeText("1\n00:00:00,000 --> 00:00:20,000\nHello <b>there</b>\n")
        open()
        click("Subtitles"); click("Import subtitle file"); pick("film.srt")
        // The markup is removed from the text on screen.
        until { find("Hello there") != null }
        click("Subtitles"); click("Delay and speed"); click("+1.0 s"); click("Done")
        until { CaptionRepository.get(app).read(song)?.delayMs == 1_000L }
        open(extras = false) // a new screen reloads the saved captions
        until { find("Hello there") != null }
        click("Subtitles"); click("Export adjusted SRT"); pick("adjusted.srt")
        toast("Adjusted subtitles saved")
        // The export shifts both times by the 1 s delay, keeps the markup and ends the cue with a
        // blank line.
        assertEquals("1\n00:00:01,000 --> 00:00:21,000\nHello <b>there</b>\n\n", File(docs, "adjusted.srt").readText())
        click("Subtitles"); click("Remove subtitles")
        until { find("Hello there") == null }
        // Removal also deletes the stored captions.
        assertNull(CaptionRepository.get(app).read(song))
        // ASS goes to the player as a file in cache/subtitles.
        File(docs, "film.ass").writeText("[Script Info]\nScriptType: v4.00+\n\n[Events]\nFormat: Layer, Start, End, Style, Text\nDialogue: 0,0:00:00.00,0:00:09.00,Default,Hi\n")
        click("Subtitles"); click("Import subtitle file"); pick("film.ass")
        toast("Subtitles loaded: film.ass")
        // The ASS file becomes the one side-loaded subtitle configuration of the current media
        // item.
        val side = player.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single()
        assertEquals(File(app.cacheDir, "subtitles"), File(side.uri.path!!).parentFile)
    }

    @Test fun j28TrackDialogListsTracksAndExternalCaptions() {
        File(docs, "film.vtt").writeText("WEBVTT\n\n00:00.000 --> 00:20.000\nHi\n")
        open()
        click("Subtitles"); click("Import subtitle file"); pick("film.vtt")
        until { find("Hi") != null }
        click("Subtitles"); click("Subtitle tracks")
        // Removing the external caption from the track dialog deletes the stored captions as well.
        click("Remove external: film.vtt")
        until { find("Hi") == null && find("Subtitle tracks") != null } // the dialog opens again
        assertNull(CaptionRepository.get(app).read(song))
        click("Close")
        // Audio Off adds the audio track type to the disabled types.
        click("Audio"); click("Off")
        until { C.TRACK_TYPE_AUDIO in player.trackSelectionParameters.disabledTrackTypes }
    }
}
