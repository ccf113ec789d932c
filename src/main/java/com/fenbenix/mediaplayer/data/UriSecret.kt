/*
 * Pairs an id string with a ciphertext string as plain data.
 */
package com.fenbenix.mediaplayer.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "uri_secrets")
data class UriSecret(
    @PrimaryKey val id: String,
    val ciphertext: String,
)
