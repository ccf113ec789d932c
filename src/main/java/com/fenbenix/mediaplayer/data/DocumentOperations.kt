/*
 * Copies or moves one document into a writable folder by writing it under a hidden staging name
 * and renaming it to the real name once VerifiedTransfer finishes with the backend. One mutex
 * serializes copies and recovery, so only one staging document and one journal record exist at a
 * time. Right after the staging document is created, its uri and name are saved, encrypted, to a
 * journal file. Commit or abort clears the journal, and recoverInterrupted later deletes any
 * staging document the journal still names.
 */
package com.fenbenix.mediaplayer.data

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import androidx.documentfile.provider.DocumentFile
import com.fenbenix.mediaplayer.security.AndroidSecretCodec
import java.io.File
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object DocumentOperations {

    /**
     * Shared by copy and recoverInterrupted, so recovery never deletes the staging file of a copy
     * in progress and two copies never write the single journal at once.
     */
    private val gate = Mutex()

    // Removes a staging file left behind by a copy that was interrupted.
    suspend fun recoverInterrupted(
        context: Context,
    ) = withContext(Dispatchers.IO) {
        gate.withLock {
            val journal = Journal(context.applicationContext)
            val record = journal.read() ?: return@withContext

            val staged = record.getString("stagingName")
            // Only staging-prefixed names are ever deleted, so a stray record cannot remove an
            // ordinary file.
            if (!staged.startsWith(".tplayer-part-")) {
                return@withContext
            }

            val part = DocumentFile.fromSingleUri(
                context,
                Uri.parse(record.getString("uri")),
            )

            // If the rename in commit succeeded but the journal was not cleared, the document's
            // name no longer matches the staged name, so only the journal is dropped and the
            // committed file survives.
            if (part == null || part.name != staged) {
                journal.clear()
                return@withContext
            }

            // When deletion fails the journal is kept, so a later call can retry.
            if (part.delete()) {
                journal.clear()
            }
        }
    }

    suspend fun copy(
        context: Context,
        source: DocumentFile,
        target: DocumentFile,
        move: Boolean,
        progress: (TransferProgress) -> Unit = {},
    ): TransferResult = withContext(Dispatchers.IO) {
        gate.withLock {

            require(!source.isDirectory && source.canRead()) {
                "Select a readable individual file."
            }
            require(target.isDirectory && target.canWrite()) {
                "Choose a writable destination folder."
            }

            val name = source.name ?: "media"
            require(validName(name)) {
                "This filename cannot be copied safely."
            }
            // Existing files are never overwritten; commit checks this again because the folder
            // can change during the copy.
            require(target.findFile(name) == null) {
                "A file with this name already exists. No file was overwritten."
            }

            // For example, "song.mp3" is staged as ".tplayer-part-<uuid>-song.mp3"; the prefix
            // must match the check in recoverInterrupted.
            val staged = ".tplayer-part-${UUID.randomUUID()}-$name"
            val resolver = context.contentResolver

            val journal = Journal(
                context.applicationContext
            )
            var temporary: DocumentFile? = null

            val backend = object : TransferBackend {
                // A zero or unknown reported length becomes -1.
                override val expectedLength =
                    source.length().takeIf { it > 0L } ?: -1L

                override fun openSource() =
                    resolver.openInputStream(source.uri)
                        ?: error("Cannot read source.")

                override fun createTarget():
                    OutputStream {

                    temporary = target.createFile(
                        source.type
                            ?: "application/octet-stream",
                        staged
                    ) ?: error("Cannot create destination.")

                    // Saved before the output stream opens, so a crash during writing still leaves
                    // a record. The provider's own name is stored because recovery compares
                    // against it.
                    journal.save(
                        temporary!!.uri.toString(),
                        temporary!!.name ?: staged
                    )

                    return resolver.openOutputStream(
                        temporary!!.uri
                    ) ?: error("Cannot write destination.")
                }

                override fun openTarget() =
                    resolver.openInputStream(
                        checkNotNull(temporary).uri
                    ) ?: error(
                        "Cannot verify destination. Original retained."
                    )

                override fun commit() {
                    check(target.findFile(name) == null) {
                        "Destination changed while copying. " +
                            "Original retained."
                    }
                    val part = checkNotNull(temporary)
                    // The name is read back after renaming because a provider may report success
                    // yet store a different name.
                    check(
                        part.renameTo(name) &&
                            part.name == name
                    ) {
                        "Destination provider cannot commit this filename. " +
                            "Original retained."
                    }
                    // Cleared only after the rename, so an earlier failure keeps the record for
                    // recovery.
                    journal.clear()
                }

                override fun deleteSource() =
                    source.delete()

                override fun abort() {
                    // True when nothing was created (null) or deletion succeeded; the journal
                    // survives only a failed delete.
                    if (temporary?.delete() != false) {
                        journal.clear()
                    }
                }
            }

            VerifiedTransfer.run(
                backend,
                move,
                progress
            )
        }
    }

    /**
     * Rejects blank names, "." and "..", slashes, backslashes and control characters, so "a/b.mp3"
     * is refused.
     */
    fun validName(value: String) =
        value.isNotBlank() &&
            value != "." &&
            value != ".." &&
            value.none {
                it == '/' || it == '\\' || it < ' '
            }

    private class Journal(context: Context) {
        /**
         * AtomicFile writes to a side file and swaps it in on finishWrite, so a crash mid-write
         * leaves the previous record intact. The no-backup directory keeps the journal out of
         * backups.
         */
        private val file = AtomicFile(
            File(context.noBackupFilesDir, "transfer.v1"),
        )
        private val codec = AndroidSecretCodec(context)

        fun save(uri: String, name: String) {
            val record = JSONObject()
                .put("uri", uri)
                .put("stagingName", name)
                .toString()
                .let {
                    // The same label is passed to decrypt in read.
                    codec.encrypt(
                        it,
                        "transfer-journal-v1",
                    )
                }

            val stream = file.startWrite()
            try {
                stream.write(record.toByteArray())
                file.finishWrite(stream)
            } catch (error: Exception) {
                file.failWrite(stream)
                throw error
            }
        }

        fun read(): JSONObject? {
            // No file means no interrupted copy is pending.
            if (!file.baseFile.exists()) {
                return null
            }

            return codec.decrypt(
                String(file.readFully()),
                "transfer-journal-v1",
            ).let(::JSONObject)
        }

        fun clear() {
            file.delete()
        }
    }
}
