/*
 * Hands only backup.preferences to activity.settings.restoreValues. Nothing else in the backup is
 * read here.
 */
package com.fenbenix.mediaplayer.ui

import com.fenbenix.mediaplayer.data.LibraryBackup

// Restores the preferences section of a backup via the activity's settings.
internal class RestorePreferences(private val activity: MainActivity, private val backup: LibraryBackup) {
    suspend operator fun invoke() {
        activity.settings.restoreValues(backup.preferences)
    }
}
