/*
 * Holds a stream's URI and title, with an optional MIME type that defaults to empty.
 */
package com.fenbenix.mediaplayer.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "stream_sources")
data class SavedStream(
    @PrimaryKey val uri: String,
    val title: String,
    val mimeType: String = "",
    val addedAt: Long = System.currentTimeMillis(),
    val lastPlayedAt: Long = addedAt,
)
