/*
 * Delegates to the activity to get the display name for an item URI.
 */
package com.fenbenix.mediaplayer.ui

import android.net.Uri

internal suspend fun resolveItemDisplayName(activity: PlayerActivity, uri: Uri): String =
    activity.displayName(uri)
