/*
 * Checks CleanupWorker under the real WorkManager. The test first leaves behind a staging file and
 * a transfer journal: it makes a DocumentOperations copy fail mid-write while the destination
 * folder is renamed away. It then ages two cache folders, each with one file just over a week old
 * and one just under. WorkManager is reset and initialised for this application, and the worker
 * runs until it succeeds. The assertions require the staging file and the journal to be gone and
 * the source untouched. In each cache folder only the newer file may remain.
 */
package com.fenbenix.mediaplayer.worker

import android.app.Application
import android.os.Looper
import androidx.documentfile.provider.DocumentFile
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.fenbenix.mediaplayer.data.DocumentOperations
import com.fenbenix.mediaplayer.stubs.FolderDocumentsProvider
import com.fenbenix.mediaplayer.stubs.Host
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The cleanup job run by the real WorkManager. */
@RunWith(RobolectricTestRunner::class)
class CleanupWorkerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @After fun stop() { Host.service?.destroy() }

    @Test
    fun removesTheStagingFileOfAnInterruptedCopyAndOldCacheFiles() {
        val docs = tmp.newFolder("docs")
        Host.install(app, null, docs)
        File(docs, "song.wav").writeBytes(ByteArray(200_000))
        File(docs, "dest").mkdir()
        // Tree URI for the docs folder itself, so findFile reaches song.wav and dest.
        val root = DocumentFile.fromTreeUri(app, FolderDocumentsProvider.uriFor(".", tree = true))!!
        // The copy breaks off while writing, and its folder is unreachable when it tries to clean
        // up (as with storage that went away), so its staging file and journal stay behind.
        assertThrows(IOException::class.java) {
            runBlocking {
                DocumentOperations.copy(app, root.findFile("song.wav")!!, root.findFile("dest")!!, move = false) {
                    // dest is renamed away before the throw, so the copy's cleanup cannot find its
                    // folder.
                    File(docs, "dest").renameTo(File(docs, "gone")); throw IOException("storage removed")
                }
            }
        }
        // dest is put back, so the worker can reach the leftover staging file.
        File(docs, "gone").renameTo(File(docs, "dest"))
        val staged = File(docs, "dest").listFiles()!!.single()
        assertTrue(staged.name.startsWith(".tplayer-part-"))
        val journal = File(app.noBackupFilesDir, "transfer.v1")
        assertTrue(journal.exists())
        // One week in milliseconds: 604,800,000.
        val week = 7L * 24 * 60 * 60 * 1000
        val cache = listOf("exports", "subtitles").flatMap { dir ->
            File(app.cacheDir, dir).mkdirs()
            // Per folder, one file 1 minute older and one 1 minute younger than a week. The order
            // exports-old, exports-new, subtitles-old, subtitles-new matches the expected false,
            // true, false, true.
            listOf(week + 60_000, week - 60_000).map { age ->
                File(app.cacheDir, "$dir/$age.txt").apply { writeText("x"); setLastModified(System.currentTimeMillis() - age) }
            }
        }
        // Robolectric keeps WorkManager's process-wide instance from the first test's application;
        // this test gets its own, as a new process would.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        WorkManager.initialize(app, Configuration.Builder().build())
        val request = OneTimeWorkRequestBuilder<CleanupWorker>().build()
        val work = WorkManager.getInstance(app).apply { enqueue(request) }
        val end = System.currentTimeMillis() + 20_000
        // Polls by request id, idling the main looper, for up to 20 s of real time.
        while (work.getWorkInfoById(request.id).get()?.state != WorkInfo.State.SUCCEEDED) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
            assertTrue("timed out", System.currentTimeMillis() < end)
        }
        // The source and dest remain, and dest is left empty.
        assertEquals(listOf("dest", "song.wav"), docs.list()!!.sorted())
        assertEquals(emptyList<String>(), File(docs, "dest").list()!!.toList())
        assertTrue(!journal.exists())
        assertEquals(listOf(false, true, false, true), cache.map { it.exists() })
    }
}
