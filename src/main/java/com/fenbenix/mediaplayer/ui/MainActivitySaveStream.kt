/*
 * Persists a user-entered stream with the MIME type picked in the format spinner, closes the
 * dialog, starts playback and then refreshes the stream list; being suspend, it must run inside a
 * coroutine.
 */
package com.fenbenix.mediaplayer.ui

import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.fenbenix.mediaplayer.data.LibraryItem
import com.fenbenix.mediaplayer.data.SavedStream
import com.fenbenix.mediaplayer.playback.StreamFormat

internal suspend fun MainActivity.saveStreamAndPlay(
        uriValue: String,
        label: String,
        format: Spinner,
        dialog: AlertDialog
    ) {
        // The spinner position indexes StreamFormat.values() directly, so spinner entries must
        // follow the enum's declaration order.
        val saved = SavedStream(uriValue, label, StreamFormat.values()[format.selectedItemPosition].mimeType)
        dao.saveStream(saved)
        dialog.dismiss()
        play(
            LibraryItem(
                uri = uriValue,
                title = label,
                mimeType = StreamFormat.values()[format.selectedItemPosition].mimeType
            )
        )
        showStreams()
    }
