/*
 * Reads a picked local subtitle into a triple of name, contents and lowercase extension, for the
 * parse and caption steps.
 */
package com.fenbenix.mediaplayer.ui

import android.net.Uri

import com.fenbenix.mediaplayer.subtitle.SubtitleImport

internal suspend fun importSubtitle(
    uri: Uri,
    activity: PlayerActivity,
): Triple<String, String, String> {
    // Any URI scheme other than content or file throws IllegalArgumentException.
    require(uri.scheme in setOf("content", "file")) { "Choose a local subtitle file." }
    val name = activity.displayName(uri)
    val contents = checkNotNull(activity.contentResolver.openInputStream(uri)).use(SubtitleImport::read)
    // A name with no dot gives an empty extension, and "Subs.SRT" gives "srt".
    val extension = name.substringAfterLast('.', "").lowercase()
    return Triple(name, contents, extension)
}
