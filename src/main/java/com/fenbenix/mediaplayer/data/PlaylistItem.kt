/*
 * Defines the Room row that puts a media URI in a playlist. The composite key allows each URI only
 * once per playlist, and deleting the playlist cascades to its rows.
 */
package com.fenbenix.mediaplayer.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

@Entity(tableName = "playlist_items", primaryKeys = ["playlistId", "uri"],
    foreignKeys = [ForeignKey(Playlist::class, ["id"], ["playlistId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("playlistId")])
/**
 * addedAt defaults to the wall-clock time at construction and sets the order in which items are
 * listed.
 */
data class PlaylistItem(val playlistId: Long, val uri: String, val title: String,
    val addedAt: Long = System.currentTimeMillis(), val mimeType: String = "")
