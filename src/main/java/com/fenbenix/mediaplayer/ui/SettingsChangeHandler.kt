/*
 * Stores new display and hidden settings. The mode check runs before the assignment because it
 * compares against the old mode, and cached media folders are cleared only when that mode changes.
 */
package com.fenbenix.mediaplayer.ui

import com.fenbenix.mediaplayer.data.LibraryDisplay

internal class SettingsChangeHandler(private val activity: MainActivity) : (LibraryDisplay, Boolean) -> Unit {
    override fun invoke(value: LibraryDisplay, hidden: Boolean) {
        if (value.mode != activity.settings.libraryDisplay.mode) activity.browser.mediaFolders.clear()
        activity.settings.libraryDisplay = value
        activity.settings.hidden = hidden
    }
}
