/*
 * Reports a named transfer phase, with bytes done out of a total.
 */
package com.fenbenix.mediaplayer.data

data class TransferProgress(
    val phase: String,
    val bytes: Long,
    val total: Long,
)
