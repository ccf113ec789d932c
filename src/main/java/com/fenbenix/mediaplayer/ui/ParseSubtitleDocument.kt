/*
 * Hands the imported contents (second element) and then the name (first element) to
 * SubtitleImport.parse.
 */
package com.fenbenix.mediaplayer.ui

import com.fenbenix.mediaplayer.subtitle.SubtitleImport

internal suspend fun parseSubtitleDocument(
    imported: Triple<String, String, String>,
) = SubtitleImport.parse(imported.second, imported.first)
