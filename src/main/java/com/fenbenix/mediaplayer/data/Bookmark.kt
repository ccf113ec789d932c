/*
 * Records a saved playback position for a media URI and title; id defaults to zero.
 */
package com.fenbenix.mediaplayer.data

data class Bookmark(val id: Long = 0, val uri: String, val title: String, val position: Long)
