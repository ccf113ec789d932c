/*
 * Applies a confirmed backup: it merges the backup into the database, refreshes the library off
 * the main thread, reapplies the saved theme and then rebuilds the activity.
 */
package com.fenbenix.mediaplayer.ui

import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import com.fenbenix.mediaplayer.data.BackupRepository
import com.fenbenix.mediaplayer.data.LibraryBackup
import com.fenbenix.mediaplayer.data.MediaDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.mergeBackup(backup: LibraryBackup) {
    BackupRepository(MediaDatabase.get(this)).merge(backup)
    withContext(Dispatchers.IO) { refreshLibrary(backup) }
    AppCompatDelegate.setDefaultNightMode(settings.theme)
    Toast.makeText(applicationContext, "Collections restored. Rechoose media if access has changed.", Toast.LENGTH_LONG).show()
    // This runs last so that the rebuilt activity shows the merged collections and the theme set
    // above.
    recreate()
}
