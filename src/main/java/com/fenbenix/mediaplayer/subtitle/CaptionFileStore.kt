/*
 * Stores one encrypted caption session per media id as a JSON file and loads it back. save
 * validates the session, writes it as JSON, encrypts it with a label tied to the file name, writes
 * it through AtomicFile, and then prunes older sessions. read does the same steps in reverse, with
 * size caps at each stage, and validates the result again. Every public method is synchronized on
 * the instance, so reads, writes and pruning in one store never interleave.
 */
package com.fenbenix.mediaplayer.subtitle

import android.util.AtomicFile
import com.fenbenix.mediaplayer.security.SecretCodec
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

internal class CaptionFileStore(
    private val directory: File,
    private val codec: SecretCodec
) {
    companion object {
        /**
         * These are caps on plaintext JSON bytes, encrypted file bytes, the number of session
         * files kept and their combined size; read and save both enforce the first two.
         */
        const val MAX_PLAIN = 4 * 1024 * 1024
        const val MAX_ENCODED = 6 * 1024 * 1024
        const val MAX_RECORDS = 10
        const val MAX_TOTAL = 32L * 1024 * 1024
    }

    /**
     * Maps a media id to its file; the codec's identifier must be 64 lowercase hex characters, so
     * the raw id never becomes part of the path.
     */
    private fun file(id: String): AtomicFile {
        require(id.length in 1..32_768)
        val safe = codec.identifier(id)
        check(safe.matches(Regex("[a-f0-9]{64}")))
        return AtomicFile(File(directory, "$safe.v1"))
    }

    @Synchronized
    fun read(mediaId: String): ExternalCaptions? {
        val atomic = file(mediaId)
        // Returns null only when neither the main file nor the AtomicFile backup copy exists.
        if (!atomic.baseFile.exists() && !File(atomic.baseFile.path + ".bak").exists()) return null
        require(atomic.baseFile.length() <= MAX_ENCODED)
        val encoded = atomic.openRead().use { input ->
            ByteArrayOutputStream().also { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                // Reads in chunks and fails as soon as the total would pass MAX_ENCODED, so the
                // cap holds even if the file changed after the length check.
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    require(output.size() + count <= MAX_ENCODED)
                    output.write(buffer, 0, count)
                }
            }.toString(Charsets.UTF_8)
        }
        // This label must match the one passed to encrypt in save.
        val secured = codec.decrypt(encoded, "captions-v1:${atomic.baseFile.name}")
        require(secured.toByteArray(Charsets.UTF_8).size <= MAX_PLAIN)
        val root = JSONObject(secured)
        // Rejects files with another schema or whose stored mediaId differs from the requested
        // one.
        require(root.getInt("schema") == 1 && root.getString("mediaId") == mediaId)
        val list = root.getJSONArray("cues")
        require(list.length() in 1..SubtitleImport.MAX_CUES)
        val cues = (0 until list.length()).map { index ->
            val triple = list.getJSONArray(index)
            require(triple.length() == 3)
            SubtitleCue(triple.getLong(0), triple.getLong(1), triple.getString(2))
        }
        // A session without a rate field loads at 1000 permille; every field then passes the same
        // checks that save applies.
        val captions = ExternalCaptions(
            mediaId = mediaId,
            name = root.getString("name"),
            document = SubtitleDocument(cues),
            delayMs = root.getLong("delay"),
            ratePermille = root.optInt("rate", 1000)
        )
        valid(captions)
        // Marks the session as recently used so pruning keeps it.
        atomic.baseFile.setLastModified(System.currentTimeMillis())
        return captions
    }

    @Synchronized
    fun save(value: ExternalCaptions) {
        valid(value)
        // Passes whether the directory was just created or already existed.
        check(directory.mkdirs() || directory.isDirectory)
        val root = JSONObject()
            .put("schema", 1)
            .put("mediaId", value.mediaId)
            .put("name", value.name)
            .put("delay", value.delayMs)
            .put("rate", value.ratePermille)
        val cues = JSONArray()
        value.document.cues.forEach { cue ->
            cues.put(JSONArray().put(cue.start).put(cue.end).put(cue.text))
        }
        val plain = root.put("cues", cues).toString()
        require(plain.toByteArray(Charsets.UTF_8).size <= MAX_PLAIN) { "Caption session is too large to save." }
        val atomic = file(value.mediaId)
        val encoded = codec.encrypt(plain, "captions-v1:${atomic.baseFile.name}").toByteArray(Charsets.UTF_8)
        require(encoded.size <= MAX_ENCODED)
        // On any write error, failWrite discards the partial output and the error is rethrown.
        val output = atomic.startWrite()
        try {
            output.write(encoded)
            atomic.finishWrite(output)
        } catch (error: Exception) {
            atomic.failWrite(output)
            throw error
        }
        // Keeps the most recently used sessions within the record and size limits; the rest are deleted.
        val records = directory.listFiles()
            ?.filter { it.isFile && it.name.matches(Regex("[a-f0-9]{64}\\.v1")) }
            ?.filterNot { it == atomic.baseFile }
            ?.sortedByDescending { it.lastModified() }
            .orEmpty()
        // Count and bytes start with the file just written, so it is never pruned; with 12 other
        // files under the size cap, for example, the 9 newest survive and 3 are deleted.
        var count = 1
        var bytes = atomic.baseFile.length()
        records.forEach { item ->
            if (count >= MAX_RECORDS || bytes + item.length() > MAX_TOTAL) {
                AtomicFile(item).delete()
            } else {
                count += 1
                bytes += item.length()
            }
        }
    }

    @Synchronized
    fun remove(mediaId: String) {
        val atomic = file(mediaId)
        atomic.delete()
        // Fails if the delete left either the main file or the backup file behind.
        check(!atomic.baseFile.exists() && !File(atomic.baseFile.path + ".bak").exists()) {
            "Saved subtitles could not be removed."
        }
    }

    /**
     * Shared rules for save and read: delay within ±600,000 ms, rate 500 to 2000 permille, 1 to
     * 20,000 cues with non-decreasing starts, times up to 604,800,000, no NUL characters and at
     * most 2 MiB of cue text.
     */
    private fun valid(value: ExternalCaptions) {
        require(value.mediaId.length in 1..32_768 && value.name.length <= 1024)
        require(value.delayMs in -600_000..600_000)
        require(value.ratePermille in 500..2000)
        require(value.document.cues.size in 1..SubtitleImport.MAX_CUES)
        var previous = -1L
        var totalText = 0L
        value.document.cues.forEach { cue ->
            require(cue.start in 0..604_800_000L && cue.end in 1..604_800_000L && cue.start < cue.end && cue.start >= previous)
            require('\u0000' !in cue.text)
            totalText += cue.text.toByteArray(Charsets.UTF_8).size
            require(totalText <= 2 * 1024 * 1024)
            previous = cue.start
        }
    }
}
