/*
 * Gets a URI's display name by delegating to the activity.
 */
package com.fenbenix.mediaplayer.ui

import android.net.Uri

internal suspend fun resolveDisplayName(activity: PlayerActivity, uri: Uri): String =
    activity.displayName(uri)
