/*
 * Creates a ZIP of a document or folder inside a writable folder, or extracts a ZIP into one. Entry
 * names are split into path segments and each must pass DocumentOperations.validName, so no entry
 * can leave the target. Extraction checks every entry before writing any, writes through a ZipSink
 * over the target folder and never overwrites an existing file. A failed or cancelled ZIP creation
 * deletes the partial archive; the source is only read.
 */
package com.fenbenix.mediaplayer.data

import android.content.ContentResolver
import android.content.Context
import androidx.documentfile.provider.DocumentFile
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object ArchiveOperations {
    suspend fun run(
        context: Context,
        source: DocumentFile,
        target: DocumentFile,
        extract: Boolean,
        progress: (Long) -> Unit,
    ) = withContext(Dispatchers.IO) {
        require(target.isDirectory && target.canWrite()) { "Choose a writable destination folder." }
        require(source.canRead()) { "Select a readable file or folder." }
        val resolver = context.contentResolver
        var bytes = 0L
        suspend fun copy(input: InputStream, output: OutputStream) {
            val buffer = ByteArray(64 * 1024)
            while (true) {
                currentCoroutineContext().ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                bytes += read
                progress(bytes)
            }
        }
        if (extract) {
            require(!source.isDirectory) { "Select a ZIP file to extract." }
            val sink = FolderSink(resolver, target)
            // The first pass writes nothing: a single unsafe or existing name, or no entry at all, refuses the archive.
            val count = entries(resolver, source) { entry, path, _ ->
                if (!entry.isDirectory) check(sink.find(path) == null) {
                    "${path.joinToString("/")} already exists. No file was overwritten."
                }
            }
            require(count > 0) { "This file holds no ZIP entries. Nothing was extracted." }
            entries(resolver, source) { entry, path, input ->
                if (entry.isDirectory) sink.directory(path) else sink.file(path).use { copy(input, it) }
            }
        } else {
            val name = "${source.name ?: "archive"}.zip"
            require(DocumentOperations.validName(name)) { "This name cannot be archived safely." }
            require(target.findFile(name) == null) { "A file with this name already exists. No file was overwritten." }
            val archive = target.createFile("application/zip", name) ?: error("Cannot create the ZIP file.")
            try {
                ZipOutputStream(resolver.openOutputStream(archive.uri) ?: error("Cannot write the ZIP file.")).use { zip ->
                    suspend fun add(document: DocumentFile, path: String) {
                        val entryName = path + (document.name ?: "media")
                        require(DocumentOperations.validName(document.name ?: "media")) { "$entryName cannot be archived safely." }
                        if (document.isDirectory) {
                            zip.putNextEntry(ZipEntry("$entryName/")); zip.closeEntry()
                            document.listFiles().forEach { add(it, "$entryName/") }
                        } else {
                            zip.putNextEntry(ZipEntry(entryName))
                            (resolver.openInputStream(document.uri) ?: error("Cannot read $entryName.")).use { copy(it, zip) }
                            zip.closeEntry()
                        }
                    }
                    add(source, "")
                }
            } catch (failure: Throwable) {
                archive.delete()
                throw failure
            }
        }
    }

    /** Reads each entry with its checked path segments; a trailing slash only marks a folder. Returns how many there were. */
    private suspend fun entries(
        resolver: ContentResolver,
        source: DocumentFile,
        block: suspend (ZipEntry, List<String>, InputStream) -> Unit,
    ) = ZipInputStream(resolver.openInputStream(source.uri) ?: error("Cannot read the ZIP file.")).use { zip ->
        var count = 0
        while (true) {
            val entry = zip.nextEntry ?: break
            val path = entry.name.removeSuffix("/").split('/')
            require(path.all(DocumentOperations::validName)) { "Unsafe ZIP entry name: ${entry.name}" }
            block(entry, path, zip)
            count++
        }
        count
    }

    private class FolderSink(private val resolver: ContentResolver, private val root: DocumentFile) : ZipSink {
        fun find(path: List<String>): DocumentFile? =
            path.fold(root as DocumentFile?) { folder, name -> folder?.findFile(name) }

        private fun folder(path: List<String>): DocumentFile = path.fold(root) { folder, name ->
            folder.findFile(name)?.takeIf { it.isDirectory } ?: folder.createDirectory(name)
                ?: throw FileNotFoundException("Cannot create folder $name.")
        }

        override fun directory(path: List<String>) { folder(path) }

        override fun file(path: List<String>): OutputStream {
            val folder = folder(path.dropLast(1))
            check(folder.findFile(path.last()) == null) { "${path.joinToString("/")} already exists. No file was overwritten." }
            val document = folder.createFile("application/octet-stream", path.last())
                ?: throw FileNotFoundException("Cannot create ${path.last()}.")
            return resolver.openOutputStream(document.uri) ?: throw FileNotFoundException("Cannot write ${path.last()}.")
        }
    }
}
