/*
 * Holds an external subtitle session: its cues, playback delay and rate.
 */
package com.fenbenix.mediaplayer.subtitle

data class ExternalCaptions(
    val mediaId: String,
    val name: String,
    val document: SubtitleDocument,
    val delayMs: Long = 0,
    val ratePermille: Int = 1000
)
