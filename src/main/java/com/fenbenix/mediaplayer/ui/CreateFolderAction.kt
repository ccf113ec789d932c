/*
 * Throws IllegalStateException when there is no folder or createDirectory yields null.
 */
package com.fenbenix.mediaplayer.ui

class CreateFolderAction(private val activity: MainActivity, private val name: String) : () -> Unit {
    override operator fun invoke() {
        activity.folder?.createDirectory(name) ?: error("Cannot create folder.")
    }
}
