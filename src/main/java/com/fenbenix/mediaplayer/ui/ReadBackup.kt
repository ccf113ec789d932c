/*
 * Opens a content URI and decodes its bytes into a LibraryBackup, closing the stream when done.
 */
package com.fenbenix.mediaplayer.ui

import android.net.Uri
import com.fenbenix.mediaplayer.data.BackupFormat
import com.fenbenix.mediaplayer.data.LibraryBackup

internal fun MainActivity.readBackup(uri: Uri): LibraryBackup =
    checkNotNull(contentResolver.openInputStream(uri)).use {
        BackupFormat.decode(BackupFormat.read(it))
    }
