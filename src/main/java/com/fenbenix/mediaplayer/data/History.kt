/*
 * Saved playback position and duration for one URI, timestamped when created.
 */
package com.fenbenix.mediaplayer.data

data class History(val uri: String, val title: String, val position: Long, val duration: Long, val updatedAt: Long = System.currentTimeMillis(), val mimeType: String = "")
