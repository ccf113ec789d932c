/*
 * Drives the main screen as a user would, finding views by their visible text or content
 * description and clicking them, while Host stands in for the media index and a documents provider
 * over two temporary folders. The helpers share one loop: until pumps the main looper while IO
 * threads work, views walks the latest showing dialog and then the activity window, click waits
 * for its target, picks it from a dialog list if present or else climbs to the nearest clickable
 * parent, pick answers a picker request and player takes the next PlayerActivity intent. Each test
 * lays out files or rows, starts the screen, clicks through one job and checks files, database
 * rows, Settings or the intent it produced.
 */
package com.fenbenix.mediaplayer.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.fenbenix.mediaplayer.data.BackupFormat
import com.fenbenix.mediaplayer.data.Favorite
import com.fenbenix.mediaplayer.data.History
import com.fenbenix.mediaplayer.data.LibraryBackup
import com.fenbenix.mediaplayer.data.LibraryDisplay
import com.fenbenix.mediaplayer.data.MediaDatabase
import com.fenbenix.mediaplayer.data.MediaViewMode
import com.fenbenix.mediaplayer.data.Settings
import com.fenbenix.mediaplayer.playback.MediaPlaybackService
import com.fenbenix.mediaplayer.playback.newProcess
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** One test a job of the main screen, through the real screen, the media index and documents stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val dao get() = MediaDatabase.get(app).media()
    private lateinit var media: File
    private lateinit var docs: File
    private lateinit var activity: MainActivity

    /**
     * newProcess clears cached singletons before Host.install; the media permissions are granted
     * so the library can query the media index.
     */
    @Before fun host() {
        media = tmp.newFolder("media"); docs = tmp.newFolder("docs")
        newProcess()
        Host.install(app, media, docs)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO)
    }

    @After fun stop() { Host.service?.destroy() }

    private fun start(tree: Boolean = false) {
        // With tree set, the documents folder is stored in Settings before start, so the Files tab
        // opens it without the picker.
        if (tree) Settings(app).tree = FolderDocumentsProvider.uriFor(".", tree = true).toString()
        // setup takes the activity through create, start and resume before the first idle.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get(); idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)

    /** Runs the main looper (IO threads work meanwhile) until check passes. */
    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // On timeout the message lists all visible text, which shows what the screen shows
        // instead.
        while (!check()) { idle(); Thread.sleep(5); assertTrue("timed out: ${texts()}", System.currentTimeMillis() < end) }
    }

    /**
     * The latest dialog, when showing, comes before the activity window, so a dialog's text is
     * found first.
     */
    private fun roots(): List<View> = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, activity.window.decorView)
    private fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    private fun views() = roots().flatMap(::all).filter { it.isShown }
    private fun texts() = views().mapNotNull { (it as? TextView)?.text?.toString() }
    /**
     * Returns the first visible view whose text or content description equals the string, so icon
     * buttons are found by descriptions such as Options for clip.mp4.
     */
    private fun find(text: String) = views().firstOrNull { (it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text }
    private fun waitFor(text: String) = until { find(text) != null }

    private val dialogList get() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.listView
    /**
     * The items of the latest showing AlertDialog list, as strings; empty when no list dialog is
     * showing.
     */
    private fun menuItems() = dialogList?.adapter?.let { a -> (0 until a.count).map { a.getItem(it).toString() } }.orEmpty()

    private fun click(text: String, long: Boolean = false) {
        until { find(text) != null || text in menuItems() }
        // A dialog list item is clicked by its position through the ListView.
        if (text in menuItems()) { dialogList!!.performItemClick(null, menuItems().indexOf(text), 0); idle(); return }
        var view = find(text)!!
        // The matching text often sits on a child of the clickable row, so the walk climbs parents
        // until one is clickable.
        while (!view.isClickable) view = view.parent as View
        if (long) view.performLongClick() else view.performClick()
        idle()
    }

    /**
     * Sets the text of the index-th visible EditText, counted in the same order as views.
     */
    private fun type(text: String, index: Int = 0) { views().filterIsInstance<EditText>()[index].setText(text); idle() }
    private fun back() { activity.onBackPressedDispatcher.onBackPressed(); idle() }

    /** Answers the picker the screen just opened with uri. */
    private fun pick(uri: Uri) {
        // Waits until the screen starts an activity for a result, then answers that request with
        // RESULT_OK and the uri as data.
        until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    /** The next PlayerActivity the screen started. */
    private fun player(): Intent {
        var intent: Intent? = null
        // nextStartedActivity consumes each intent, so other started activities are skipped while
        // waiting for the player.
        until { intent = shadowOf(activity).nextStartedActivity; intent?.component?.className == PlayerActivity::class.java.name }
        return intent!!
    }

    private fun file(dir: File, path: String, text: String = "x") = File(dir, path).apply { parentFile!!.mkdirs(); writeText(text) }
    private fun docUri(path: String) = FolderDocumentsProvider.uriFor(path, tree = false)

    @Test fun videosPageFoldersOpenOneGoBackAndSearch() {
        // With 201 videos the folder first shows 200, and More loads the remaining one.
        repeat(201) { file(media, "Movies/v$it.mp4") }
        start()
        click("Movies")
        until { activity.status.text.startsWith("200 of 201") }
        click("More")
        until { activity.status.text.startsWith("201 of 201") }
        back()
        waitFor("Movies")
        // A query matching no file leaves the empty search status.
        type("zzz")
        until { activity.status.text.startsWith("No matching accessible video media") }
    }

    @Test fun viewAndLayoutSwitchesTheListToFiles() {
        file(media, "Movies/clip.mp4")
        start()
        waitFor("Movies")
        // Switches to the Files mode, and the choice is saved in Settings.
        click("View"); click("Files"); click("Done")
        waitFor("clip.mp4")
        assertEquals(MediaViewMode.FILES, Settings(app).libraryDisplay.mode)
    }

    @Test fun tappingAFileOpensThePlayerWithIt() {
        file(media, "Music/song.wav")
        start()
        // The folder's summary line must show before the second tap on Music leads to its file.
        click("Music"); waitFor("1 media file · 0.0 MB · Internal storage / Music/"); click("Music"); click("song.wav")
        val intent = player()
        assertEquals(listOf("song.wav"), intent.getStringArrayListExtra("titles"))
        // The queue holds the media index's content uri rather than the file path.
        assertTrue(intent.getStringArrayListExtra("queue")!!.single().startsWith("content://media/external/audio/media/"))
    }

    @Test fun itemOptionsShowWhatAppliesAndRunIt() {
        file(media, "Movies/clip.mp4")
        Settings(app).libraryDisplay = LibraryDisplay(mode = MediaViewMode.FILES)
        start()
        click("Options for clip.mp4")
        until { menuItems().isNotEmpty() }
        // The exact options offered for a single video in the Files mode.
        assertEquals(listOf("Select file", "Properties", "Add to playlist", "Add favorite", "Delete file"), menuItems())
        click("Add favorite")
        // Favorites are saved in the background, so the database is polled.
        until { runBlocking { dao.favorites() }.map { it.title } == listOf("clip.mp4") }
        click("Options for clip.mp4"); click("Properties")
        until { texts().any { it.startsWith("Name: clip.mp4") } }
    }

    @Test fun selectAllThenDeleteAfterAndroidApproval() {
        file(media, "Movies/a.mp4"); file(media, "Movies/b.mp4")
        Settings(app).libraryDisplay = LibraryDisplay(mode = MediaViewMode.FILES)
        start()
        // A long press starts selection with the pressed file.
        click("a.mp4", long = true)
        waitFor("1 selected")
        click("Select all")
        waitFor("2 selected")
        click("Delete")
        // The confirmation dialog lists the chosen names one per line.
        assertTrue(texts().contains("a.mp4\nb.mp4"))
        click("Delete")
        // Deletion goes through an Android approval request; the test removes the files itself,
        // answers the request with RESULT_OK, and the screen then checks and reports two
        // deletions.
        until { shadowOf(activity).lastIntentSenderRequest != null }
        File(media, "Movies").deleteRecursively()
        shadowOf(activity).internalCallDispatchActivityResult(null, shadowOf(activity).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, null)
        waitFor("2 deleted · 0 failed or could not be verified.")
    }

    @Test fun filesTabChoosesAFolderBrowsesAndOpensFiles() {
        file(docs, "b.txt"); file(docs, "Music/song.wav")
        start()
        click("Files"); click("Choose folder")
        pick(FolderDocumentsProvider.uriFor(".", tree = true))
        waitFor("b.txt")
        // Folders are listed before files, and the chosen tree is stored in Settings.
        assertEquals(listOf("Music", "b.txt"), activity.files.map { it.second.title })
        assertEquals(FolderDocumentsProvider.uriFor(".", tree = true).toString(), Settings(app).tree)
        click("Music"); click("song.wav")
        assertEquals(listOf("song.wav"), player().getStringArrayListExtra("titles"))
        back()
        click("Open file")
        pick(docUri("b.txt"))
        assertEquals(listOf("b.txt"), player().getStringArrayListExtra("titles"))
    }

    @Test fun renameDeleteAndNewFolder() {
        file(docs, "b.txt")
        start(tree = true)
        // Rename, then a new folder, then a delete confirmed in its dialog, each checked on disk.
        click("Files"); click("Options for b.txt"); click("Rename"); type("c.txt"); click("OK")
        until { File(docs, "c.txt").exists() && !File(docs, "b.txt").exists() }
        click("New folder"); type("New"); click("OK")
        until { File(docs, "New").isDirectory }
        click("Options for c.txt"); click("Delete"); click("Delete")
        until { !File(docs, "c.txt").exists() }
    }

    @Test fun cutAndPasteMovesIntoTheOpenFolder() {
        file(docs, "x.txt", "hello"); File(docs, "dest").mkdir()
        start(tree = true)
        // Cut marks the file, opening dest makes it the target, and Paste moves it there.
        click("Files"); click("Options for x.txt"); click("Cut"); click("dest"); click("Paste")
        waitFor("Move completed and verified.")
        assertEquals("hello", File(docs, "dest/x.txt").readText())
        assertFalse(File(docs, "x.txt").exists())
        // Once the move is done the Paste action disappears.
        assertFalse(find("Paste") != null)
    }

    @Test fun zipAFolderThenExtractIt() {
        file(docs, "dir/x.txt", "hello")
        start(tree = true)
        click("Files"); click("Options for dir")
        until { menuItems().isNotEmpty() }
        assertEquals(listOf("Rename", "Delete", "Create ZIP"), menuItems()) // copying takes single files only
        click("Create ZIP")
        // The archive is written next to the folder as dir.zip; the test removes the folder so
        // extraction must recreate it.
        waitFor("Archive operation completed. Original retained."); click("OK")
        File(docs, "dir").deleteRecursively()
        click("Options for dir.zip"); click("Extract ZIP")
        waitFor("Archive operation completed. Original retained.")
        assertEquals("hello", File(docs, "dir/x.txt").readText())
    }

    @Test fun streamsTabRefusesHttpThenSavesAndPlays() {
        start()
        click("Streams"); click("Add stream")
        type("http://example.com/a.mp4"); click("Save and play")
        // The HTTP error is set on the field holding the typed URL.
        assertEquals("Unencrypted HTTP is disabled. Use an HTTPS source.", (find("http://example.com/a.mp4") as EditText).error)
        type("https://example.com/live.m3u8"); type("Live", 1)
        // Selecting item 1 of the type spinner gives the application/x-mpegURL type seen in the
        // mimes extra below.
        views().filterIsInstance<Spinner>().single().setSelection(1)
        click("Save and play")
        val intent = player()
        assertEquals(listOf("https://example.com/live.m3u8"), intent.getStringArrayListExtra("queue"))
        assertEquals(listOf("application/x-mpegURL"), intent.getStringArrayListExtra("mimes"))
        // The saved stream now appears in the list.
        waitFor("Live")
    }

    @Test fun favoritesAndHistoryListAndClear() {
        runBlocking {
            dao.addFavorite(Favorite("file:///sdcard/fav.mp4", "Fav", "video/mp4"))
            // A stored position of 61000 ms shows as Resume 1:01.
            dao.record(History("file:///sdcard/old.mp3", "Old", 61_000, 120_000))
        }
        start()
        click("Me"); click("Favorites"); click("Fav")
        assertEquals(listOf("file:///sdcard/fav.mp4"), player().getStringArrayListExtra("queue"))
        back(); click("History")
        waitFor("Resume 1:01")
        click("Clear history")
        until { find("Old") == null && runBlocking { dao.history() }.isEmpty() }
    }

    @Test fun playlistsCreateAddPlayRemoveDelete() {
        runBlocking { dao.addFavorite(Favorite("file:///sdcard/fav.mp4", "Fav", "video/mp4")) }
        start()
        click("Me"); click("Playlists"); click("New playlist"); type("Mix"); click("OK")
        waitFor("Mix")
        back(); click("Favorites"); click("Options for Fav"); click("Add to playlist"); click("Mix")
        // The playlist's id is read back once created, to poll its items.
        val id = runBlocking { dao.playlists() }.single().id
        until { runBlocking { dao.playlistItems(id) }.size == 1 }
        back(); click("Playlists"); click("Mix"); waitFor("Fav"); click("Play all")
        assertEquals(listOf("file:///sdcard/fav.mp4"), player().getStringArrayListExtra("queue"))
        click("Options for Fav"); click("Remove from playlist")
        until { runBlocking { dao.playlistItems(id) }.isEmpty() && find("Fav") == null }
        click("Delete playlist"); click("Delete")
        until { runBlocking { dao.playlists() }.isEmpty() }
    }

    @Test fun downloadsQueueRefuseAndList() {
        // An HTTPS file and an HLS stream; only the file may be downloaded.
        runBlocking { dao.saveStream(com.fenbenix.mediaplayer.data.SavedStream("https://localhost:1/v.mp4", "Clip")) }
        runBlocking { dao.saveStream(com.fenbenix.mediaplayer.data.SavedStream("https://localhost:1/live.m3u8", "Live")) }
        start()
        click("Streams"); click("Options for Live"); click("Download HTTPS file")
        waitFor("Adaptive/offline stream downloads are not implemented. Choose a direct media file."); click("OK")
        click("Options for Clip"); click("Download HTTPS file")
        waitFor("Download queued"); click("OK")
        click("Me"); click("Downloads")
        // The queued download ends as failed with error 1000 here.
        waitFor("Failed: Android error 1000 · 0.0 MB · size unknown")
        val manager = app.getSystemService(DownloadManager::class.java)!!
        // Reads column 0 of each row of the download query as an id.
        fun ids() = manager.query(DownloadManager.Query()).use { c -> List(c.count) { c.moveToNext(); c.getLong(0) } }
        val failed = ids()
        click("Options for Clip"); click("Retry")
        // Retry leaves exactly one download, with an id other than the failed one.
        until { ids().let { it.size == 1 && it != failed } }
        repeat(300) { idle() } // the list refreshes every two seconds
        click("Options for Clip"); click("Remove")
        waitFor("No downloads. Use ⋮ → Download HTTPS file on an HTTPS item.")
    }

    @Test fun backupExportsTheLibraryToTheChosenFile() {
        runBlocking { dao.addFavorite(Favorite("file:///sdcard/fav.mp4", "Fav", "video/mp4")) }
        file(docs, "backup.json", "")
        start()
        click("Me"); click("Backup")
        pick(docUri("backup.json"))
        waitFor("Backup saved")
        // The written file must decode back with BackupFormat and hold the favorite.
        assertEquals(listOf("Fav"), BackupFormat.decode(File(docs, "backup.json").readBytes()).favorites.map { it.title })
    }

    @Test fun restoreRefusesABadFileThenMerges() {
        // A file naming another app is refused as an unsupported format.
        file(docs, "bad.json", """{"app":"other","version":1}""")
        File(docs, "in.json").writeBytes(BackupFormat.encode(LibraryBackup(mapOf("seekMs" to 30_000L),
            listOf(Favorite("file:///sdcard/fav.mp4", "Fav")), emptyList(), emptyList())))
        start()
        click("Me"); click("Restore"); pick(docUri("bad.json"))
        waitFor("Unsupported backup format."); click("OK")
        click("Restore"); pick(docUri("in.json"))
        waitFor("Restore backup?"); click("Merge")
        // After Merge, both the favorite and the seekMs setting from the backup are applied.
        until { runBlocking { dao.favorites() }.map { it.title } == listOf("Fav") && Settings(app).seekMs == 30_000L }
    }

    @Test fun meTabStoresSettingsAndAppliesTheTheme() {
        start()
        click("Me"); click("Seek step"); click("30 s")
        assertEquals(30_000L, Settings(app).seekMs)
        click("View & layout"); click("All folders"); click("Done")
        assertEquals(MediaViewMode.ALL_FOLDERS, Settings(app).libraryDisplay.mode)
        click("Theme"); click("AMOLED black")
        // AMOLED black forces night mode and sets the amoled flag.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(Settings(app).amoled)
        // Night mode is process-wide, so it is reset to follow the system for later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM); idle()
    }

    @Test fun nowPlayingBarShowsTheItemTogglesAndOpensThePlayer() {
        // 8000 samples per second of 2 bytes each, 5 seconds of silence, written with the same
        // header layout as wav().
        val data = 8_000 * 2 * 5
        val wav = File(media, "song.wav").apply { writeBytes(ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
            putInt(8_000); putInt(16_000); putShort(2); putShort(16); put("data".toByteArray()); putInt(data)
        }.array()) }
        start()
        // The test connects its own controller and loads an item, so the now-playing bar shows the
        // session's item.
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, MediaPlaybackService::class.java))).buildAsync()
        until { future.isDone }
        val controller = future.get()
        controller.setMediaItem(MediaItem.Builder().setUri(Uri.fromFile(wav)).setMediaMetadata(MediaMetadata.Builder().setTitle("Song").build()).build())
        controller.prepare()
        waitFor("Song")
        click("Play")
        // Play on the bar must reach the session, seen as playWhenReady on the controller.
        until { controller.playWhenReady }
        // Opening the now-playing bar must start PlayerActivity.
        click("Open now playing")
        player()
        controller.release()
    }
}
