/*
 * Handles a media-panel change by saving the new display and hidden-file settings, then redrawing
 * the chosen media type.
 */
package com.fenbenix.mediaplayer.ui

import com.fenbenix.mediaplayer.data.LibraryDisplay

/** Applies a media-panel change, dropping cached media folders when the view mode changes, and shows the media again. */
internal class ShowMediaOnChange(private val activity: MainActivity, private val video: Boolean) : (LibraryDisplay, Boolean) -> Unit {
    override fun invoke(value: LibraryDisplay, hidden: Boolean) {
        // The mode is compared before the setting is overwritten, since afterwards the old mode is
        // lost.
        if (value.mode != activity.settings.libraryDisplay.mode) activity.browser.mediaFolders.clear()
        activity.settings.libraryDisplay = value
        activity.settings.hidden = hidden
        activity.showMedia(video)
    }
}
