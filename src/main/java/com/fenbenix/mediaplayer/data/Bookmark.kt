/*
 * Records a saved playback position for a media URI and title; id defaults to zero.
 */
package com.fenbenix.mediaplayer.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "bookmarks")
data class Bookmark(@PrimaryKey(autoGenerate = true) val id: Long = 0, val uri: String, val title: String, val position: Long,
    val timestamp: Long = System.currentTimeMillis())
