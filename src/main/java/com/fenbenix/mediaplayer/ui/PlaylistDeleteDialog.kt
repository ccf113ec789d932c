/*
 * Asks for confirmation before deleting a playlist. Only Delete runs the removal, through
 * launchUi. Cancel has no listener, so it just closes the dialog.
 */
package com.fenbenix.mediaplayer.ui

import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal class PlaylistDeleteDialog(private val activity: MainActivity, private val id: Long) : () -> Unit {
    override fun invoke() {
        MaterialAlertDialogBuilder(activity).setTitle("Delete playlist?").setMessage("Media files are retained.").setPositiveButton("Delete") { _, _ ->
            activity.launchUi { activity.removePlaylist(id) }
        }.setNegativeButton("Cancel", null).show()
    }
}
