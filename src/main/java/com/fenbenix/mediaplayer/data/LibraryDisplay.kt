/*
 * Library view settings: folder or list mode, grid, sort field and direction, which metadata to
 * show, and minimumSeconds. By default the view shows folders sorted by title ascending, with only
 * duration and size visible.
 */
package com.fenbenix.mediaplayer.data

data class LibraryDisplay(
    val mode: MediaViewMode = MediaViewMode.FOLDERS,
    val grid: Boolean = false,
    val sort: MediaSort = MediaSort.TITLE,
    val descending: Boolean = false,
    val duration: Boolean = true,
    val size: Boolean = true,
    val resolution: Boolean = false,
    val path: Boolean = false,
    val date: Boolean = false,
    val played: Boolean = false,
    val frameRate: Boolean = false,
    val type: Boolean = false,
    val minimumSeconds: Int = 0,
)
