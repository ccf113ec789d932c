/*
 * Deletes a batch of library items through one of three routes and publishes progress as a
 * StateFlow the UI observes. On API 30 and later, a batch made only of media-authority URIs goes
 * through a single MediaStore delete request. On API 28 and below, media URIs first need
 * WRITE_EXTERNAL_STORAGE. Every other batch is deleted one item at a time by runLegacy. Whenever
 * the state carries a sender or the permission flag, the UI must answer through result(), and
 * finish() must run before start() is accepted again.
 */
package com.fenbenix.mediaplayer.ui

import android.Manifest
import android.app.Application
import android.app.RecoverableSecurityException
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenbenix.mediaplayer.data.FileSelection
import com.fenbenix.mediaplayer.data.LibraryItem
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Drives one multi-file delete request and survives rotation. */
class FileDeleteModel(app: Application) : AndroidViewModel(app) {
    private val mutable = MutableStateFlow(DeleteUi())
    val state: StateFlow<DeleteUi> = mutable.asStateFlow()
    /**
     * The working batch and its cursor. index is the next item to try, and it survives pauses for
     * user approval so runLegacy can resume there.
     */
    private var items = listOf<LibraryItem>()
    private var index = 0
    private var failed = 0
    private val removed = mutableListOf<String>()
    /**
     * Set when the user approves a recoverable-security prompt, so the item is tried once more but
     * never prompts twice.
     */
    private var retried = false
    private var bulk = false
    private var task: Job? = null
    private val context get() = getApplication<Application>()
    private val resolver get() = context.contentResolver

    fun start(values: List<LibraryItem>) {
        // Only one batch may run at a time. The running flag is cleared when finish() replaces the
        // state.
        check(!mutable.value.running) { "Another deletion is already running." }
        require(values.isNotEmpty() && values.size <= FileSelection.LIMIT)
        require(values.all {
            it.indexedFolder == null
                && it.detail != "Folder"
                && Uri.parse(it.uri).scheme in setOf("content", "file")
        })
        // Duplicate URIs collapse, so two entries with the same uri give total = 1.
        items = values.distinctBy { it.uri }; index = 0; failed = 0; removed.clear(); retried = false
        mutable.value = DeleteUi(running = true, total = items.size)
        // Bulk mode needs every URI to have the "media" authority; a single document or file URI
        // forces the per-item loop.
        bulk = Build.VERSION.SDK_INT >= 30 && items.all { Uri.parse(it.uri).authority == "media" }
        if (bulk && Build.VERSION.SDK_INT >= 30) task = viewModelScope.launch {
            try {
                val sender = withContext(Dispatchers.IO) {
                    // The request is built off the main thread, and its IntentSender is published
                    // for the UI to launch.
                    MediaStore.createDeleteRequest(resolver, items.map { Uri.parse(it.uri) }).intentSender
                }
                mutable.value = mutable.value.copy(sender = sender)
            } catch (_: Exception) {
                finish("Android could not request deletion. Try Files → Choose folder for provider access.")
            }
        } else if (Build.VERSION.SDK_INT <= 28 && items.any { Uri.parse(it.uri).authority == "media" } &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Asks the UI to request storage permission, and result() resumes from there.
            mutable.value = mutable.value.copy(permission = true)
        } else runLegacy()
    }

    /**
     * Records that the pending sender or permission request was handed off. A new request resets
     * this to false.
     */
    fun dispatched() { mutable.value = mutable.value.copy(dispatched = true) }

    /**
     * Routes the user's answer by mode: bulk approval, the storage permission answer, or a
     * per-item recoverable prompt.
     */
    fun result(approved: Boolean) {
        if (!mutable.value.running) return
        if (bulk) {
            if (!approved) return finish("Deletion cancelled. No approval was given.")
            task = viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    for (item in items) {
                        ensureActive()
                        try {
                            // After approval, each URI is queried again. No row means it is gone
                            // and counts as removed. A null cursor compares unequal to false and
                            // counts as failed, like a surviving row.
                            val alive = resolver.query(Uri.parse(item.uri), arrayOf(MediaStore.MediaColumns._ID), null, null, null)
                                ?.use(Cursor::moveToFirst)
                            if (alive == false) removed += item.uri else failed++
                        } catch (_: FileNotFoundException) { removed += item.uri } catch (_: Exception) { failed++ }
                    }
                }
                finish()
            }
        } else if (mutable.value.permission) {
            // The permission flag is cleared before resuming, so the next result() call is treated
            // as a per-item prompt answer.
            if (approved) { mutable.value = mutable.value.copy(permission = false, dispatched = false); runLegacy() }
            else finish("Storage permission was not granted. No files were deleted.")
        } else {
            mutable.value = mutable.value.copy(sender = null, dispatched = false)
            // Declining skips the current item; approving retries it once.
            if (!approved) { failed++; index++; retried = false }
            else retried = true
            runLegacy()
        }
    }

    private fun runLegacy() {
        task = viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    while (index < items.size) {
                        ensureActive()
                        val uri = Uri.parse(items[index].uri)
                        try {
                            // file URIs use java.io.File, media URIs use the resolver, and
                            // everything else goes through DocumentFile. Directories are never
                            // deleted.
                            val done = when {
                                uri.scheme == "file" -> {
                                    val file = File(checkNotNull(uri.path))
                                    file.isFile && file.delete()
                                }
                                uri.authority == "media" -> resolver.delete(uri, null, null) > 0
                                else -> DocumentFile.fromSingleUri(context, uri)?.let { !it.isDirectory && it.delete() } ?: false
                            }
                            if (done) removed += items[index].uri else failed++
                        } catch (exception: SecurityException) {
                            // Only on API 29 does this exception carry a user action. The loop
                            // exits with index unchanged and waits for result().
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && exception is RecoverableSecurityException && !retried) {
                                mutable.value = mutable.value.copy(
                                    sender = exception.userAction.actionIntent.intentSender,
                                    dispatched = false,
                                )
                                return@withContext
                            }
                            failed++
                        } catch (exception: Exception) { if (exception is CancellationException) throw exception; failed++ }
                        index++; retried = false
                        mutable.value = mutable.value.copy(done = index)
                    }
                }
                // An early exit for a prompt leaves index below the size, so the batch stays
                // running.
                if (index == items.size) finish()
            } catch (_: CancellationException) {
                finish("Cancelled. ${removed.size} files were already deleted; they cannot be restored here.")
            }
        }
    }

    /**
     * Cancelling is ignored while a sender or permission prompt is pending, because no task is
     * looping then.
     */
    fun cancel() { if (mutable.value.sender == null && !mutable.value.permission) task?.cancel() }

    fun launchFailed() = finish("Android's approval screen could not open. No further files were deleted.")

    private fun finish(message: String? = null) {
        // The counts are captured before items is cleared. The default message reports removed and
        // failed totals.
        val count = items.size; val uris = removed.toList()
        mutable.value = DeleteUi(
            done = index, total = count, removed = uris,
            notice = message ?: "${removed.size} deleted · $failed failed or could not be verified.",
        )
        items = emptyList()
    }

    /**
     * Clears the final result after the UI has shown it.
     */
    fun acknowledge() { mutable.value = DeleteUi() }
}
