/*
 * Pairs an id string with a ciphertext string as plain data.
 */
package com.fenbenix.mediaplayer.data

data class UriSecret(
    val id: String,
    val ciphertext: String,
)
