/*
 * Validates the name first, so an invalid name gets an info dialog and the file is never touched.
 */
package com.fenbenix.mediaplayer.ui

import androidx.documentfile.provider.DocumentFile
import com.fenbenix.mediaplayer.data.DocumentOperations

// Handler that renames a DocumentFile (used by the "Rename" dialog).
internal class RenameFileHandler(
    private val activity: MainActivity,
    private val doc: DocumentFile,
) {
    operator fun invoke(name: String) {
        if (DocumentOperations.validName(name))
            activity.runFile {
                // renameTo signals failure by returning false, and error turns that into an
                // exception inside the runFile block.
                if (!doc.renameTo(name)) error("Cannot rename file.")
            }
        else info(activity, "Invalid name", "Use a nonempty name without slashes.")
    }
}
