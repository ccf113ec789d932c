/*
 * Drives copy, move, ZIP creation and extraction through FileTransferModel against a documents
 * provider backed by a temporary folder, then checks files on disk and the notice each run
 * reports. Each test lays out files under docs with write or zip, resolves them as DocumentFiles
 * with doc, starts an operation and waits in finish. finish also acknowledges the result so the
 * next operation can start. tree turns a folder into a map of relative paths to contents for
 * whole-tree comparisons.
 */
package com.fenbenix.mediaplayer.data

import android.app.Application
import android.os.Looper
import androidx.documentfile.provider.DocumentFile
import androidx.test.core.app.ApplicationProvider
import com.fenbenix.mediaplayer.stubs.FolderDocumentsProvider
import com.fenbenix.mediaplayer.stubs.Host
import com.fenbenix.mediaplayer.ui.FileTransferModel
import com.fenbenix.mediaplayer.ui.TransferUi
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Copy/move and ZIP through FileTransferModel on the documents provider. */
@RunWith(RobolectricTestRunner::class)
class ArchiveOperationsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var docs: File
    private lateinit var model: FileTransferModel

    /**
     * Each test gets a new docs folder handed to Host.install and a new model.
     */
    @Before fun host() {
        docs = tmp.newFolder("docs")
        Host.install(app, null, docs)
        model = FileTransferModel(app)
    }

    @After fun stop() { Host.service?.destroy() }

    private fun doc(path: String): DocumentFile {
        // A missing path is created as a folder, which is how output folders such as out appear;
        // existing files are left alone. Each segment is then looked up from the tree root, and a
        // missing segment fails at !!.
        File(docs, path).let { if (!it.exists()) it.mkdirs() }
        return DocumentFile.fromTreeUri(app, FolderDocumentsProvider.uriFor(".", tree = true))!!
            .let { root -> path.split('/').fold(root) { folder, name -> folder.findFile(name)!! } }
    }

    private fun write(path: String, bytes: ByteArray) = File(docs, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    private fun finish(): TransferUi {
        val end = System.currentTimeMillis() + 20_000
        // Polls until the model stops, idling the main looper so work posted there runs. It fails
        // after 20 s.
        while (model.state.value.running) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(2)
            assertTrue("timed out", System.currentTimeMillis() < end)
        }
        return model.state.value.also { model.acknowledge() }
    }

    /**
     * Contents become lists because arrays compare by identity.
     */
    private fun tree(dir: String) = File(docs, dir).walk().filter { it.isFile }.associate { it.relativeTo(File(docs, dir)).path to it.readBytes().toList() }

    /**
     * Each entry holds the three bytes of "new". write first creates the empty file and its
     * folders.
     */
    private fun zip(path: String, vararg entries: String) = ZipOutputStream(write(path, ByteArray(0)).outputStream()).use { zip ->
        entries.forEach { zip.putNextEntry(ZipEntry(it)); zip.write("new".toByteArray()); zip.closeEntry() }
    }

    @Test
    fun zipOfAFolderExtractsToTheSameFiles() {
        write("album/a.wav", Random.nextBytes(150_000)); write("album/sub/b.txt", "b".toByteArray())
        model.archive(doc("album"), doc("out"), extract = false)
        assertEquals("Archive operation completed. Original retained.", finish().notice)
        model.archive(doc("out/album.zip"), doc("restored"), extract = true)
        assertTrue(finish().succeeded)
        // Extraction keeps the folder's name as the top level, so album/sub/b.txt reappears as
        // restored/album/sub/b.txt.
        assertEquals(tree("album").mapKeys { "album/" + it.key }, tree("restored"))
        // A second archive of the same folder would take the existing name.
        model.archive(doc("album"), doc("out"), extract = false)
        assertEquals("A file with this name already exists. No file was overwritten.", finish().notice)
    }

    @Test
    fun unsafeExistingOrMissingEntriesAreRefusedBeforeAnythingIsWritten() {
        // Extracting ../evil.txt or a/../../x into into would land in docs itself. taken.zip's
        // a.txt collides, coming after fresh.txt.
        zip("evil.zip", "ok.txt", "../evil.txt")
        zip("deep.zip", "a/../../x")
        zip("taken.zip", "fresh.txt", "a.txt")
        write("fake.zip", "hello\n".toByteArray())
        write("into/a.txt", "old".toByteArray())
        for ((name, notice) in listOf("evil.zip" to "Unsafe ZIP entry name: ../evil.txt", "deep.zip" to "Unsafe ZIP entry name: a/../../x",
            "taken.zip" to "a.txt already exists. No file was overwritten.", "fake.zip" to "This file holds no ZIP entries. Nothing was extracted.")) {
            model.archive(doc(name), doc("into"), extract = true)
            assertEquals(notice, finish().notice)
        }
        // into still holds only the old a.txt, so no refused archive wrote fresh.txt or anything
        // else.
        assertEquals(mapOf("a.txt" to "old".toByteArray().toList()), tree("into"))
        // docs gained no evil.txt or x, so no entry escaped into the parent.
        assertEquals(listOf("deep.zip", "evil.zip", "fake.zip", "into", "taken.zip"), docs.list()!!.sorted())
    }

    @Test
    fun cancelledZipLeavesNoPartialArchive() = runBlocking {
        write("big.bin", ByteArray(1_000_000))
        launch(Dispatchers.IO) {
            val job = coroutineContext[Job]!!
            // The trailing lambda cancels this coroutine's own job whenever ArchiveOperations
            // calls it.
            ArchiveOperations.run(app, doc("big.bin"), doc("out"), extract = false) { job.cancel() }
        }.join()
        // out exists because doc created it, so list is non-null, and it must stay empty.
        assertEquals(emptyList<String>(), File(docs, "out").list()!!.toList())
    }

    @Test
    fun moveCompletesOrCancelsWithTheOriginalKept() {
        // 48 MiB keeps the move running long enough to cancel it once the first bytes are counted.
        val data = Random.nextBytes(48 * 1024 * 1024)
        write("song.wav", data)
        model.start(doc("song.wav"), doc("dest"), move = true)
        while (model.state.value.bytes == 0L) Thread.sleep(0)
        model.cancel()
        assertTrue(finish().notice!!.startsWith("Transfer cancelled."))
        assertEquals(emptyList<String>(), File(docs, "dest").list()!!.toList())
        // A cancelled move keeps the source byte for byte; only a completed move removes it.
        assertArrayEquals(data, File(docs, "song.wav").readBytes())
        model.start(doc("song.wav"), doc("dest"), move = true)
        assertEquals("Move completed and verified.", finish().notice)
        assertArrayEquals(data, File(docs, "dest/song.wav").readBytes())
        assertTrue(!File(docs, "song.wav").exists())
    }
}

