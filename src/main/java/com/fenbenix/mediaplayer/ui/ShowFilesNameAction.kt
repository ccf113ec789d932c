/*
 * Validates a typed name and starts a file run with it; otherwise it shows an info dialog stating
 * the naming rule.
 */
package com.fenbenix.mediaplayer.ui

import com.fenbenix.mediaplayer.data.DocumentOperations

internal class ShowFilesNameAction(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(name: String) {
        if (DocumentOperations.validName(name)) activity.runFile(CreateFolderAction(activity, name))
        else activity.info("Invalid name", "Use a nonempty name without slashes.")
    }
}
