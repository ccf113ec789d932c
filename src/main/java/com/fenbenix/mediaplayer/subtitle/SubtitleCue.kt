/*
 * One subtitle cue: text shown from start to end, where start must be below end.
 */
package com.fenbenix.mediaplayer.subtitle

data class SubtitleCue(
    val start: Long,
    val end: Long,
    val text: String
)
