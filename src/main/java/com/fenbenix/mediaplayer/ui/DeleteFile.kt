/*
 * Turns a false result from delete into a thrown IllegalStateException for the caller to handle.
 */
package com.fenbenix.mediaplayer.ui

import androidx.documentfile.provider.DocumentFile

// Deletes a DocumentFile (used by the "Delete" dialog).
internal class DeleteFile(private val doc: DocumentFile) {
    operator fun invoke() {
        if (!doc.delete()) error("Cannot delete item.")
    }
}
