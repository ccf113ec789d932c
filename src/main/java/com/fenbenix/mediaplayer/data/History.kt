/*
 * Saved playback position and duration for one URI, timestamped when created.
 */
package com.fenbenix.mediaplayer.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "history")
data class History(@PrimaryKey val uri: String, val title: String, val position: Long, val duration: Long, val updatedAt: Long = System.currentTimeMillis(), val mimeType: String = "")
