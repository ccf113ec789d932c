/*
 * Converts cue text to at most 8192 characters, newlines becoming <br>.
 */
package com.fenbenix.mediaplayer.ui

import com.fenbenix.mediaplayer.subtitle.SubtitleCue

internal val plainCaptionText: (SubtitleCue) -> CharSequence = {
    it.text.take(8192).replace("\n", "<br>")
}
