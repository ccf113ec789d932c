/*
 * Immutable snapshot of a delete operation; its all-default value means nothing is running, counts
 * are zero and no sender is pending.
 */
package com.fenbenix.mediaplayer.ui

import android.content.IntentSender

data class DeleteUi(
    val running: Boolean = false, val done: Int = 0, val total: Int = 0,
    val sender: IntentSender? = null, val permission: Boolean = false,
    val dispatched: Boolean = false, val removed: List<String> = emptyList(),
    val notice: String? = null,
)
