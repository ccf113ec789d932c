/*
 * Holds the byte count transferred and whether the source was deleted afterwards.
 */
package com.fenbenix.mediaplayer.data

data class TransferResult(
    val bytes: Long,
    val sourceRemoved: Boolean,
)
