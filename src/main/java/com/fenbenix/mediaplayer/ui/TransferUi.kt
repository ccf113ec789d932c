package com.fenbenix.mediaplayer.ui

/** Immutable UI model of the transfer workflow. */
data class TransferUi(
    val running: Boolean = false,
    val phase: String = "",
    val bytes: Long = 0,
    val total: Long = -1,
    val notice: String? = null,
    val succeeded: Boolean = false,
    val clearClipboard: Boolean = false,
)
