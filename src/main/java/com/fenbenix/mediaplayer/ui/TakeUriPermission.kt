/*
 * Tries to keep read access to a URI across restarts, and silently ignores a SecurityException
 * when the grant cannot be persisted.
 */
package com.fenbenix.mediaplayer.ui

import android.content.Intent
import android.net.Uri

internal suspend fun takeUriPermission(activity: PlayerActivity, uri: Uri) {
    try {
        activity.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
    } catch (_: SecurityException) {
    }
}
