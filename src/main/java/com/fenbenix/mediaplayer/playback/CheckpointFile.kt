/*
 * Saves one playback checkpoint as encrypted text in an AtomicFile, with read and write
 * synchronized on the instance. A null or empty checkpoint deletes the file instead.
 */
package com.fenbenix.mediaplayer.playback

import android.util.AtomicFile
import com.fenbenix.mediaplayer.security.SecretCodec
import org.json.JSONException
import java.io.IOException

class CheckpointFile(private val file: AtomicFile, private val codec: SecretCodec) {
    @Synchronized
    fun read(): PlaybackCheckpoint? {
        // No file means there is no checkpoint.
        if (!file.baseFile.exists()) return null
        // The stored file is capped at 4 MiB before it is read.
        check(file.baseFile.length() <= 4L * 1024 * 1024) { "Checkpoint is too large." }
        return PlaybackCheckpoint.parse(codec.decrypt(file.readFully().toString(Charsets.UTF_8), "playback-checkpoint-v1"))
    }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun write(value: PlaybackCheckpoint?) {
        if (value == null || value.items.isEmpty()) return file.delete()
        val json = value.json()
        // The JSON is capped at 2 MiB before encryption.
        require(json.toByteArray(Charsets.UTF_8).size <= 2 * 1024 * 1024) { "Checkpoint is too large." }
        val bytes = codec.encrypt(json, "playback-checkpoint-v1").toByteArray(Charsets.UTF_8)
        val output = file.startWrite()
        // failWrite discards the partial output, so the previous file stays in place before the
        // failure is rethrown.
        try { output.write(bytes); file.finishWrite(output) } catch (failure: Exception) { file.failWrite(output); throw failure }
    }
}
