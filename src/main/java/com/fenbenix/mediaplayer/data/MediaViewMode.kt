/*
 * Lists the ways of browsing the media library, each with its display label.
 */
package com.fenbenix.mediaplayer.data

enum class MediaViewMode(val label: String) {
    ALL_FOLDERS("All folders"), FILES("Files"), FOLDERS("Folders")
}
