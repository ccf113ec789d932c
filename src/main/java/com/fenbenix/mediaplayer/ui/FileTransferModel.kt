/*
 * Runs one copy, move or ZIP job at a time in the ViewModel scope and publishes its progress and
 * result as a TransferUi state flow. Each request first sets a running snapshot, progress
 * callbacks replace it with fresh values, and the job ends by setting a message for success,
 * cancellation or failure. The UI calls acknowledge to return to the idle state, and cancel to
 * stop the active job.
 */
package com.fenbenix.mediaplayer.ui

import android.app.Application

import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.fenbenix.mediaplayer.data.ArchiveOperations
import com.fenbenix.mediaplayer.data.DocumentOperations

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class FileTransferModel(app: Application) : AndroidViewModel(app) {
    private val mutable = MutableStateFlow(TransferUi())
    private var work: Job? = null
    val state = mutable.asStateFlow()

    fun start(source: DocumentFile, target: DocumentFile, move: Boolean) {
        // A request made while a job is active is dropped, not queued, so only one job writes to
        // the state at a time.
        if (work?.isActive == true) return
        mutable.value = TransferUi(running = true, phase = "Preparing")
        work = viewModelScope.launch {
            try {
                // Each progress report builds a new TransferUi rather than copying the old one, so
                // fields not passed fall back to their defaults.
                val result = DocumentOperations.copy(getApplication(), source, target, move) {
                    mutable.value = TransferUi(
                        running = true, phase = it.phase, bytes = it.bytes, total = it.total
                    )
                }
                // A move whose source was not removed still counts as completed but warns that
                // both copies remain; only this path sets clearClipboard.
                mutable.value = TransferUi(
                    notice = if (move && !result.sourceRemoved) {
                        "Copy verified. The original changed, could not be rechecked, or could not be deleted. Both copies were retained."
                    } else if (move) "Move completed and verified." else "Copy completed and verified.",
                    succeeded = true, clearClipboard = true
                )
            } catch (_: CancellationException) {
                // Catching CancellationException on its own keeps cancel() from being shown as a
                // failure; on the JVM, kotlinx's CancellationException is this same
                // java.util.concurrent class.
                mutable.value = TransferUi(notice = "Transfer cancelled. Check the destination if finalization had started. Originals are removed only after destination verification.")
            } catch (error: Exception) {
                // Uses a fixed text when the exception carries no message.
                mutable.value = TransferUi(notice = error.message ?: "Transfer failed. Original retained.")
            }
        }
    }

    fun archive(source: DocumentFile, target: DocumentFile, extract: Boolean) {
        if (work?.isActive == true) return
        mutable.value = TransferUi(running = true, phase = if (extract) "Extracting ZIP" else "Creating ZIP")
        work = viewModelScope.launch {
            try {
                // Archive progress reports only bytes, so total keeps its default.
                ArchiveOperations.run(getApplication(), source, target, extract) { bytes ->
                    mutable.value = TransferUi(
                        running = true,
                        phase = if (extract) "Extracting ZIP" else "Creating ZIP",
                        bytes = bytes
                    )
                }
                mutable.value = TransferUi(
                    notice = "Archive operation completed. Original retained.",
                    succeeded = true
                )
            } catch (_: CancellationException) {
                mutable.value = TransferUi(notice = "Archive operation cancelled. Original retained.")
            } catch (error: Exception) {
                mutable.value = TransferUi(notice = error.message ?: "Archive operation failed. Original retained.")
            }
        }
    }

    /**
     * Does nothing if no job has been started.
     */
    fun cancel() { work?.cancel() }
    /**
     * Returns to the idle default once the UI has shown the result.
     */
    fun acknowledge() { mutable.value = TransferUi() }
}
