/*
 * MainActivity's Files tab (the chosen document tree, its entries' options, copy, move and ZIP)
 * and its Me tab (the hub's tiles and one row per user setting).
 */
package com.fenbenix.mediaplayer.ui

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import androidx.documentfile.provider.DocumentFile
import com.fenbenix.mediaplayer.data.LibraryItem
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Keeps the picked tree's grant and shows it as the Files root. */
internal fun MainActivity.openTree(uri: Uri) {
    // The grant is persisted for reading and writing, so the tree stored in settings can still be
    // opened after a restart.
    contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    settings.tree = uri.toString()
    // A new root makes the old parent stack meaningless, so it is cleared.
    browser.parents.clear()
    folder = DocumentFile.fromTreeUri(this, uri)
    showFiles()
}

internal fun MainActivity.showFiles() {
    // With no current folder, the stored tree becomes the root and the parent stack is cleared.
    val current = folder ?: settings.tree?.let { DocumentFile.fromTreeUri(this, Uri.parse(it)) }?.also { folder = it; browser.parents.clear() }
    begin(Screen.FILES, selectable = true, scope = "files:${current?.uri}", click = ::openEntry, more = ::fileOptions)
    action("Choose folder") { chooseTree.launch(null) }
    action("Open file") { openDocument.launch(arrayOf("*/*")) }
    // Without a folder only the two pickers are offered, and nothing is loaded.
    if (current == null) { status.text = "Choose a folder to browse, or open a single file."; return }
    if (browser.parents.isNotEmpty()) action("Up") { goBack() }
    action("New folder") { prompt("New folder") { ShowFilesNameAction(this)(it) } }
    // Paste appears only while something is on the clipboard; it copies, or moves when the flag is
    // true, into the shown folder.
    clipboard?.let { (source, move) -> action("Paste") { transfers.start(source, current, move) } }
    screenJob = launchUi {
        val recent = dao.history().associateBy { it.uri }
        // The snapshot is taken on the IO dispatcher and gives the rows, a title and whether the
        // folder can be written.
        val (rows, title, writable) = withContext(Dispatchers.IO) { showFilesSnapshot(current, recent, this@showFiles) }
        files = rows
        adapter.submit(rows.map { it.second })
        // A read-only folder of 12 entries reads "Title · 12 items · read-only".
        status.text = "$title · ${rows.size} items${if (writable) "" else " · read-only"}"
    }
}

private fun MainActivity.openEntry(item: LibraryItem) {
    val doc = files.firstOrNull { it.second.uri == item.uri }?.first ?: return
    // A folder row pushes the current folder onto parents before opening the child.
    if (item.detail == "Folder") { folder?.let(browser.parents::add); folder = doc; showFiles() }
    else launchUi { OpenFileAction(this@openEntry, doc.uri)(this) }
}

private fun MainActivity.fileOptions(item: LibraryItem) {
    val doc = files.firstOrNull { it.second.uri == item.uri }?.first ?: return
    // The shown folder is where a new ZIP is written and where a ZIP is extracted.
    val target = folder ?: return
    // Copying, selecting and playing take single files; folders can be renamed, deleted and zipped.
    val file = item.detail != "Folder"
    // Folders offer only Rename, Delete and Create ZIP; Extract ZIP is added for names ending in
    // .zip in any letter case.
    val labels = listOf("Rename", "Delete") + (if (file) listOf("Copy", "Cut") else emptyList()) + "Create ZIP" +
        (if (item.title.endsWith(".zip", true)) listOf("Extract ZIP") else emptyList()) +
        (if (file) listOf("Select file", "Properties", "Add to playlist") else emptyList())
    // Options are matched by label text; Select file, Properties and Add to playlist fall through
    // to runMediaOption.
    menu(item.title, labels) { i ->
        when (labels[i]) {
            "Rename" -> prompt("Rename", doc.name.orEmpty()) { RenameFileHandler(this, doc)(it) }
            "Delete" -> MaterialAlertDialogBuilder(this).setTitle("Delete ${item.title}?").setMessage("This cannot be undone.")
                .setNegativeButton("Cancel", null).setPositiveButton("Delete") { _, _ -> runFile(DeleteFile(doc)::invoke) }.show()
            "Copy" -> { clipboard = doc to false; showFiles() }
            "Cut" -> { clipboard = doc to true; showFiles() }
            "Create ZIP" -> transfers.archive(doc, target, false)
            "Extract ZIP" -> transfers.archive(doc, target, true)
            else -> launchUi { runMediaOption(labels, i, item) }
        }
    }
}

/** Runs a file action off the main thread, then lists the folder again; failures go to info. */
internal fun MainActivity.runFile(action: () -> Unit) {
    launchUi {
        withContext(Dispatchers.IO) { RunFileAction(action)(this) }
        // The folder is listed again after the IO work, back on the main thread.
        showFiles()
    }
}

/**
 * Only the AMOLED setting paints the root black; otherwise it is transparent.
 */
internal fun MainActivity.applyAmoled() = root.setBackgroundColor(if (settings.amoled) Color.BLACK else Color.TRANSPARENT)

/** A row showing the stored value; tapping offers the accepted values and stores the chosen one. */
private fun <T> MainActivity.choice(title: String, labels: List<String>, values: List<T>, current: T, store: (T) -> Unit) =
    HubAction(title, android.R.drawable.ic_menu_preferences, labels.getOrElse(values.indexOf(current)) { "" }) {
        // A value not in values gives index -1: the row subtitle is empty and no item is checked.
        // After a choice the hub is rebuilt so the new value shows.
        MaterialAlertDialogBuilder(this).setTitle(title).setSingleChoiceItems(labels.toTypedArray(), values.indexOf(current)) { dialog, i ->
            store(values[i]); dialog.dismiss(); showSettings()
        }.show()
    }

/**
 * Off and On stand for false and true.
 */
private fun MainActivity.toggle(title: String, value: Boolean, store: (Boolean) -> Unit) =
    choice(title, listOf("Off", "On"), listOf(false, true), value, store)

internal fun MainActivity.showSettings() {
    begin(Screen.SETTINGS)
    // The hub has no status text.
    status.text = ""
    val s = settings
    val tiles = listOf(
        HubAction("Favorites", android.R.drawable.btn_star_big_on) { screenAt(Screen.FAVORITES) },
        HubAction("History", android.R.drawable.ic_menu_recent_history) { screenAt(Screen.HISTORY) },
        HubAction("Playlists", android.R.drawable.ic_menu_agenda) { listPlaylists() },
        HubAction("Downloads", android.R.drawable.stat_sys_download_done) { showDownloads() },
        HubAction("Backup", android.R.drawable.ic_menu_save, "Export JSON") { saveBackup.launch("tn-player-backup.json") },
        HubAction("Restore", android.R.drawable.ic_menu_revert, "Import JSON") { openBackup.launch(arrayOf("application/json")) },
    )
    // Choices stored as 0, 1 or 2 follow the order of their labels.
    val n = listOf(0, 1, 2)
    // Theme stores a night-mode value together with the AMOLED flag: -1 follows the system, 1 is
    // light and 2 is dark, and AMOLED black is dark with the flag set.
    val rows = listOf(
        HubAction("View & layout", android.R.drawable.ic_menu_view, "Mode, layout, sort, fields") {
            // The new display and hidden settings are applied, then the hub is rebuilt.
            libraryViewDialog(s.libraryDisplay, s.hidden) { display, hidden -> SettingsChangeHandler(this)(display, hidden); showSettings() }
        },
        choice("Theme", listOf("System", "Light", "Dark", "AMOLED black"), listOf(-1 to false, 1 to false, 2 to false, 2 to true), s.theme to s.amoled) { (theme, amoled) ->
            s.theme = theme; s.amoled = amoled; applyAmoled(); AppCompatDelegate.setDefaultNightMode(theme)
        },
        choice("Decoder", listOf("Automatic", "Prefer hardware", "Prefer software"), n, s.decoderPreference) { s.decoderPreference = it },
        choice("Seek step", listOf("5 s", "10 s", "30 s"), listOf(5_000L, 10_000L, 30_000L), s.seekMs) { s.seekMs = it },
        toggle("Resume playback", s.resume) { s.resume = it },
        toggle("Show hidden media", s.hidden) { s.hidden = it },
        toggle("Player gestures", s.gestures) { s.gestures = it },
        toggle("Double tap to play or pause", s.doubleTapPlayPause) { s.doubleTapPlayPause = it },
        choice("Volume gesture side", listOf("Left", "Right"), listOf(false, true), s.gestureVolumeRight) { s.gestureVolumeRight = it },
        toggle("Show clock", s.showPlayerClock) { s.showPlayerClock = it },
        toggle("Show battery", s.showPlayerBattery) { s.showPlayerBattery = it },
        toggle("Show remaining time", s.showRemainingTime) { s.showRemainingTime = it },
        toggle("Auto picture-in-picture", s.autoPip) { s.autoPip = it },
        toggle("Background playback", s.backgroundPlayback) { s.backgroundPlayback = it },
        choice("Player orientation", listOf("Automatic", "Landscape", "Portrait"), n, s.playerOrientation) { s.playerOrientation = it },
        choice("Aspect ratio", listOf("Fit", "Fill", "Zoom"), n, s.aspectRatio) { s.aspectRatio = it },
        choice("Subtitle size", listOf("Small", "Medium", "Large"), n, s.subtitleSize) { s.subtitleSize = it },
        choice("Subtitle font", listOf("Default", "Serif", "Monospace"), n, s.subtitleFont) { s.subtitleFont = it },
        choice("Subtitle colour", listOf("White", "Yellow", "Cyan"), listOf(Color.WHITE, Color.YELLOW, Color.CYAN), s.subtitleColor) { s.subtitleColor = it },
        toggle("Subtitle background", s.subtitleBackground) { s.subtitleBackground = it },
        choice("Subtitle position", (0..35).map { "$it" }, (0..35).toList(), s.subtitlePosition) { s.subtitlePosition = it },
        toggle("Embedded subtitle styles", s.embeddedSubtitleStyles) { s.embeddedSubtitleStyles = it },
        toggle("Show player shortcuts", s.showPlayerShortcuts) { s.showPlayerShortcuts = it },
    )
    // The hub takes the place of the list that begin put back.
    content?.removeAllViews()
    content?.addView(settingsHub(tiles, rows))
}

/**
 * Unlike showTab, this keeps activePlaylist and sets the screen before renderScreen reads it.
 */
private fun MainActivity.screenAt(target: Screen) { screen = target; renderScreen() }
