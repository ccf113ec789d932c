/*
 * Reads the backup off the main thread, then shows its summary for the user to confirm; read or
 * decode errors propagate before any dialog appears.
 */
package com.fenbenix.mediaplayer.ui

import android.net.Uri
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.importBackup(uri: Uri) {
    val backup = withContext(Dispatchers.IO) { readBackup(uri) }
    MaterialAlertDialogBuilder(this)
        .setTitle("Restore backup?")
        .setMessage(backup.summary())
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Merge") { _, _ -> launchUi { mergeBackup(backup) } }
        .show()
}
