/*
 * Asks the activity for a caption file built from the triple's second element.
 */
package com.fenbenix.mediaplayer.ui

internal suspend fun loadCaptionFile(
    activity: PlayerActivity,
    imported: Triple<String, String, String>,
) = activity.captionFile(imported.second)
