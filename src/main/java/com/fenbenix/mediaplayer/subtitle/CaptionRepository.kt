/*
 * Lazily creates one shared CaptionFileStore per process, in the no-backup files directory, using
 * the application context for both the directory and the codec.
 */
package com.fenbenix.mediaplayer.subtitle

import android.content.Context
import com.fenbenix.mediaplayer.security.AndroidSecretCodec
import com.fenbenix.mediaplayer.security.SecretCodec
import java.io.File

internal object CaptionRepository {
    @Volatile
    private var instance: CaptionFileStore? = null

    /**
     * Double-checked locking: the volatile read skips the lock once the store is set, and the
     * second check inside stops two threads from building separate stores.
     */
    fun get(context: Context): CaptionFileStore =
        instance ?: synchronized(this) {
            instance ?: CaptionFileStore(
                File(context.applicationContext.noBackupFilesDir, "caption-sessions"),
                AndroidSecretCodec(context.applicationContext)
            ).also { instance = it }
        }
}
