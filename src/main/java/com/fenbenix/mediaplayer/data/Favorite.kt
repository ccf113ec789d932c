/*
 * Holds a saved media reference: URI, title and a MIME type that defaults to empty.
 */
package com.fenbenix.mediaplayer.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class Favorite(
    @PrimaryKey val uri: String,
    val title: String,
    val mimeType: String = "",
)
