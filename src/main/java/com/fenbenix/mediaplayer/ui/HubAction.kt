/*
 * One hub entry; a null action leaves the entry with no handler.
 */
package com.fenbenix.mediaplayer.ui

data class HubAction(
    val title: String,
    val icon: Int,
    val detail: String = "",
    val action: (() -> Unit)? = null,
)
