/*
 * The main screen: a search field, a row of actions for the shown screen, the status line, the
 * selection bar and the transfer and delete banners above one list (or the Me hub), with the now
 * playing bar and the tabs of Screen below. Each show function rebuilds the actions and the
 * adapter, then loads its rows in screenJob. Navigation, search, clipboard and selection live in
 * BrowserState so they survive recreation; the screen itself is kept in the saved state. The Files
 * tab and the Me tab are in MainActivityFiles.kt.
 */
package com.fenbenix.mediaplayer.ui

import android.Manifest
import android.app.DownloadManager
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenbenix.mediaplayer.data.DownloadEntry
import com.fenbenix.mediaplayer.data.DownloadPolicy
import com.fenbenix.mediaplayer.data.DownloadRepository
import com.fenbenix.mediaplayer.data.LibraryBackup
import com.fenbenix.mediaplayer.data.LibraryItem
import com.fenbenix.mediaplayer.data.MediaDatabase
import com.fenbenix.mediaplayer.data.MediaDetails
import com.fenbenix.mediaplayer.data.MediaViewMode
import com.fenbenix.mediaplayer.data.PlaylistItem
import com.fenbenix.mediaplayer.data.Settings
import com.fenbenix.mediaplayer.data.mediaTime
import com.fenbenix.mediaplayer.playback.PlaybackPolicy
import com.fenbenix.mediaplayer.playback.StreamFormat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationBarView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    /**
     * BrowserState, FileDeleteModel and FileTransferModel come through ViewModelLazy, which builds
     * each model on first access from the given store, factory and extras producers, then returns
     * the same instance on later reads.
     */
    internal val browser: BrowserState by ViewModelLazy(BrowserState::class, FirstStoreProducer(this), FirstFactoryProducer(this), FirstExtrasProducer(null, this))
    val deletions: FileDeleteModel by ViewModelLazy(FileDeleteModel::class, SecondStoreProducer(this), SecondFactoryProducer(this), SecondExtrasProducer(null, this))
    internal val transfers: FileTransferModel by ViewModelLazy(FileTransferModel::class, ViewModelStoreProducer(this), ThirdFactoryProducer(this), ViewModelExtrasProducer(null, this))
    val settings by lazy { Settings(this) }
    val dao by lazy { MediaDatabase.get(this).media() }
    val downloads by lazy { DownloadRepository(this) }
    /**
     * Videos is only the default; onCreate replaces it with the screen name kept in the saved
     * state.
     */
    internal var screen = Screen.VIDEOS
    lateinit var status: TextView
    var content: FrameLayout? = null
    lateinit var adapter: MediaAdapter
    /**
     * Backed by BrowserState instead of a field, so the copied or cut document outlives
     * recreation; the Boolean is true for Cut and false for Copy, as fileOptions sets it.
     */
    var clipboard: Pair<DocumentFile, Boolean>?
        get() = browser.clipboard
        set(value) { browser.clipboard = value }
    var folder: DocumentFile?
        get() = browser.folder
        set(value) { browser.folder = value }
    /**
     * Null means the Playlist screen lists all playlists; a value means renderScreen opens that
     * one playlist.
     */
    var activePlaylist: Long? = null

    /**
     * Both delete launchers forward only a Boolean to deletions.result: the permission grant, or
     * whether the consent screen returned RESULT_OK.
     */
    val legacyWrite: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { deletions.result(it) }
    val deleteConsent: ActivityResultLauncher<IntentSenderRequest> = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { deletions.result(it.resultCode == RESULT_OK) }
    /**
     * A null Uri means the picker was cancelled, and nothing happens.
     */
    internal val chooseTree = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri -> uri?.let { openTree(it) } }
    internal val openDocument = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { launchUi { OpenFileAction(this@MainActivity, it)(this) } } }
    internal val saveBackup = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri -> uri?.let { launchUi { ExportBackup(this@MainActivity, it)() } } }
    internal val openBackup = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { launchUi { importBackup(it) } } }
    /**
     * Only the Videos and Music screens are rebuilt after the permission answer, because loadMedia
     * is the only place that reads these grants.
     */
    private val mediaAccess = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { if (screen == Screen.VIDEOS || screen == Screen.MUSIC) renderScreen() }

    internal lateinit var root: LinearLayout
    private lateinit var search: EditText
    private lateinit var actions: LinearLayout
    private lateinit var selectionBar: LinearLayout
    private lateinit var selectionCount: TextView
    private lateinit var list: RecyclerView
    private lateinit var tabs: BottomNavigationView
    /**
     * The current screen's loader; begin and loadMedia cancel it first, so a slow load cannot fill
     * a screen that has since changed.
     */
    internal var screenJob: Job? = null
    private var downloadLoop: Job? = null
    /**
     * Cleared while begin writes the stored search text into the field, so that write is not taken
     * for typing and does not start a new search.
     */
    private var typing = true
    /**
     * Pairs each shown row with its document, so openEntry and fileOptions can find the
     * DocumentFile from the tapped item's uri.
     */
    internal var files = listOf<Pair<DocumentFile, LibraryItem>>()
    private var downloadEntries = listOf<DownloadEntry>()
    /**
     * A mutable box, with loaded, holding the media paging state; both go to loadMediaPage by
     * reference, and loadMedia clears both when reset is true.
     */
    private val offset = Ref.IntRef()
    private val loaded = mutableListOf<LibraryItem>()
    /**
     * Set again by every showMedia and handed to loadMediaPage.
     */
    private lateinit var more: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a first launch there is no bundle, so Screen.restore is given an empty string.
        screen = Screen.restore(savedInstanceState?.getString("screen").orEmpty())
        // getLong returns -1 when no playlist was saved, and takeIf turns that into null.
        activePlaylist = savedInstanceState?.getLong("playlist", -1)?.takeIf { it >= 0 }
        status = TextView(this).apply { readable(); setPadding(dp(16), dp(4), dp(16), dp(4)) }
        // A search runs only while typing is true.
        search = EditText(this).apply { hint = "Search"; setSingleLine(); doAfterTextChanged { if (typing) searchChanged(it?.toString().orEmpty()) } }
        actions = LinearLayout(this).apply { setPadding(dp(8), 0, dp(8), 0) }
        selectionCount = TextView(this)
        // Delete does nothing on an empty selection; Done clears it and redraws both the rows and
        // this bar.
        selectionBar = bar(selectionCount, button("Select all") { selectAll() },
            button("Delete") { if (browser.selection.size > 0) confirmDelete(browser.selection.items) },
            button("Done") { browser.selection.clear(); adapter.refreshSelection(); updateSelection() })
        val transferLabel = TextView(this)
        val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        // bar starts every banner hidden; the transfer and delete banners are handed to the
        // collectors launched after setContentView.
        val transferBanner = bar(transferLabel, progress, button("Cancel") { transfers.cancel() })
        val deleteLabel = TextView(this)
        val cancelDelete = button("Cancel") { deletions.cancel() }
        val deleteBanner = bar(deleteLabel, cancelDelete)
        list = RecyclerView(this)
        content = FrameLayout(this).apply { addView(list) }
        tabs = BottomNavigationView(this).apply {
            // Tab ids are index + 1, so Videos is 1 and Me is 5, and 0 is never a tab id.
            listOf("Videos" to android.R.drawable.ic_media_play, "Music" to android.R.drawable.ic_lock_silent_mode_off,
                "Files" to android.R.drawable.ic_menu_agenda, "Streams" to android.R.drawable.ic_menu_share,
                "Me" to android.R.drawable.ic_menu_myplaces).forEachIndexed { i, (label, icon) ->
                menu.add(Menu.NONE, i + 1, i, label).setIcon(icon)
            }
            labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED
            // Returning true lets the navigation view mark the tapped item as selected.
            setOnItemSelectedListener { showTab(it.itemId); true }
        }
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            fitsSystemWindows = true
            addView(search)
            addView(HorizontalScrollView(this@MainActivity).apply { addView(actions) })
            addView(status); addView(selectionBar); addView(transferBanner); addView(deleteBanner)
            // Height 0 with weight 1 lets the content area fill whatever the fixed rows above and
            // below leave free.
            addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(NowPlayingBar(this@MainActivity))
            addView(tabs)
        }
        setContentView(root)
        applyAmoled()
        // Both collectors run in lifecycleScope and so stop when the activity is destroyed.
        lifecycleScope.launch { TransferBannerCollector(this@MainActivity, transferBanner, transferLabel, progress)(this) }
        lifecycleScope.launch { DeleteStateObserver(this@MainActivity, deleteBanner, deleteLabel, cancelDelete)(this) }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // When goBack has nowhere to go, Back closes the activity.
            override fun handleOnBackPressed() { if (!goBack()) finish() }
        })
        // From API 33 on, video and audio access are separate permissions; older versions use
        // READ_EXTERNAL_STORAGE.
        val access = if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO)
            else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The request runs only on a fresh start, so a recreated activity does not ask again.
        if (savedInstanceState == null && access.any { !granted(it) }) mediaAccess.launch(access)
        renderScreen()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("screen", screen.name)
        activePlaylist?.let { outState.putLong("playlist", it) }
    }

    /**
     * Runs block in lifecycleScope through runUi, so it ends with the activity.
     */
    fun launchUi(block: suspend CoroutineScope.() -> Unit) = lifecycleScope.launch { runUi(this@MainActivity, block) }

    fun info(title: String, message: String) = com.fenbenix.mediaplayer.ui.info(this, title, message)

    private fun granted(permission: String) = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * The label takes the free width, a ProgressBar is fixed at 96 dp and every other view keeps
     * its own width.
     */
    private fun bar(label: TextView, vararg views: View) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), 0, dp(8), 0)
        visibility = View.GONE
        label.readable()
        addView(label, LinearLayout.LayoutParams(0, -2, 1f))
        views.forEach { addView(it, LinearLayout.LayoutParams(if (it is ProgressBar) dp(96) else -2, -2)) }
    }

    /**
     * Adds to the row that begin clears, so a screen must call begin before adding its actions.
     */
    internal fun action(label: String, block: () -> Unit): MaterialButton =
        button(label, block).also { actions.addView(it, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) }) }

    /**
     * chosen receives the index into labels, not the label text.
     */
    internal fun menu(title: String, labels: List<String>, chosen: (Int) -> Unit) {
        MaterialAlertDialogBuilder(this).setTitle(title).setItems(labels.toTypedArray()) { _, i -> chosen(i) }.show()
    }

    /** A one-field text dialog; OK hands the typed text to done. */
    internal fun prompt(title: String, initial: String = "", done: (String) -> Unit) {
        // The typed text goes to done unchecked, even when it is empty.
        val field = EditText(this).apply { setSingleLine(); setText(initial); hint = "Name" }
        MaterialAlertDialogBuilder(this).setTitle(title)
            .setView(FrameLayout(this).apply { setPadding(dp(20), dp(8), dp(20), 0); addView(field) })
            .setNegativeButton("Cancel", null).setPositiveButton("OK") { _, _ -> done(field.text.toString()) }.show()
    }

    /** Common start of every screen: switches state, actions, search text and a fresh adapter. */
    internal fun begin(
        target: Screen, grid: Boolean = false, selectable: Boolean = false, scope: String = target.name,
        click: (LibraryItem) -> Unit = ::play, more: (LibraryItem) -> Unit = ::options,
    ) {
        // The screen is switched first; later steps such as the search lookup read it through
        // target.
        screen = target
        screenJob?.cancel()
        // The downloads refresh loop stays alive only while Downloads is shown.
        if (target != Screen.DOWNLOADS) downloadLoop?.cancel()
        browser.selection.scope(scope)
        // A screen without a tab (tab 0), such as Favorites, marks the Me tab.
        tabs.menu.findItem(if (target.tab > 0) target.tab else Screen.SETTINGS.tab)?.isChecked = true
        actions.removeAllViews()
        status.text = "Loading…"
        // Each screen has its own stored search text.
        typing = false; search.setText(browser.searches[target].orEmpty()); typing = true
        search.isVisible = target != Screen.SETTINGS
        adapter = MediaAdapter(click, more, grid, if (selectable) browser.selection else null, ::updateSelection)
        // Videos and Music pass the query to the media load, while every other screen filters its
        // loaded rows in the adapter.
        if (target != Screen.VIDEOS && target != Screen.MUSIC) adapter.filter(search.text.toString())
        // A grid always has two columns.
        list.layoutManager = if (grid) GridLayoutManager(this, 2) else LinearLayoutManager(this)
        list.adapter = adapter
        // The list is put back because the Me hub replaces it in the content area.
        content?.removeAllViews(); content?.addView(list)
        updateSelection()
    }

    private fun show(items: List<LibraryItem>, title: String, empty: String) {
        adapter.submit(items)
        // An empty list shows the empty hint; three streams show "Streams · 3".
        status.text = if (items.isEmpty()) empty else "$title · ${items.size}"
    }

    fun showTab(tab: Int) {
        screen = Screen.forTab(tab)
        // Clearing activePlaylist makes the Playlist screen start at the list of playlists.
        activePlaylist = null
        renderScreen()
    }

    /**
     * The one dispatch from screen to builder, used after restore, after a permission answer and
     * by showTab.
     */
    fun renderScreen() = when (screen) {
        Screen.VIDEOS -> showMedia(true)
        Screen.MUSIC -> showMedia(false)
        Screen.FILES -> showFiles()
        Screen.STREAMS -> showStreams()
        Screen.SETTINGS -> showSettings()
        Screen.FAVORITES -> showFavorites()
        Screen.HISTORY -> showHistory()
        // With activePlaylist set, that playlist is shown; otherwise the list of playlists.
        Screen.PLAYLIST -> activePlaylist?.let(::showPlaylist) ?: listPlaylists()
        Screen.DOWNLOADS -> showDownloads()
    }

    private fun searchChanged(text: String) {
        // The text is stored per screen before anything reloads.
        browser.searches[screen] = text
        // Media screens reload from the first page; the others refilter what is already shown.
        if (screen == Screen.VIDEOS || screen == Screen.MUSIC) loadMedia(true) else adapter.filter(text)
    }

    /** Back: up one media folder or file folder, from a playlist to the list, from Me's screens to Me. */
    internal fun goBack(): Boolean {
        val video = screen == Screen.VIDEOS
        when {
            (video || screen == Screen.MUSIC) && browser.mediaFolders[video] != null -> {
                // Going up one level happens only in the ALL_FOLDERS mode; in other modes, or when
                // parent() is null, the folder is dropped and the media top level is shown.
                val up = browser.mediaFolders[video]?.parent()?.takeIf { settings.libraryDisplay.mode == MediaViewMode.ALL_FOLDERS }
                if (up == null) browser.mediaFolders.remove(video) else browser.mediaFolders[video] = up
                showMedia(video)
            }
            // parents is a stack of folders: Back pops the last one and lists it.
            screen == Screen.FILES && browser.parents.isNotEmpty() -> { folder = browser.parents.removeAt(browser.parents.lastIndex); showFiles() }
            screen == Screen.PLAYLIST && activePlaylist != null -> listPlaylists()
            // Screens reached from Me return to Me.
            screen.tab == 0 -> showTab(Screen.SETTINGS.tab)
            else -> return false
        }
        return true
    }

    fun showMedia(video: Boolean) {
        val display = settings.libraryDisplay
        val current = browser.mediaFolders[video]
        val target = if (video) Screen.VIDEOS else Screen.MUSIC
        // The scope key carries the folder's volume and path, so each folder has its own
        // selection; at the top level both parts print as null. A row with an indexedFolder opens
        // that folder instead of playing.
        begin(target, display.grid, true, "$target:${current?.volume}:${current?.path}", click = { item ->
            val opened = item.indexedFolder
            if (opened != null) { browser.mediaFolders[video] = opened; showMedia(video) } else play(item)
        })
        // Up appears only inside a media folder.
        if (current != null) action("Up") { goBack() }
        action("View") { libraryViewDialog(settings.libraryDisplay, settings.hidden, ShowMediaOnChange(this, video)) }
        action("Refresh") { showMedia(video) }
        // More asks for the next page without resetting what is loaded.
        more = action("More") { loadMedia(false) }
        loadMedia(true)
    }

    private fun loadMedia(reset: Boolean) {
        val video = screen == Screen.VIDEOS
        screenJob?.cancel()
        // A reset starts over at offset 0 with no rows loaded.
        if (reset) { offset.element = 0; loaded.clear() }
        val query = browser.searches[screen].orEmpty()
        // full is the grant for this screen's own media type on API 33 and later, or storage
        // access on older versions.
        val full = granted(if (Build.VERSION.SDK_INT < 33) Manifest.permission.READ_EXTERNAL_STORAGE
            else if (video) Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.READ_MEDIA_AUDIO)
        // From API 34 on, the user may grant access only to chosen items, and partial reports that
        // grant.
        val partial = Build.VERSION.SDK_INT >= 34 && granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        screenJob = lifecycleScope.launch {
            loadMediaPage(reset, query, video, settings.libraryDisplay, browser.mediaFolders[video], offset, loaded, more, partial, full)
        }
    }

    fun updateSelection() {
        // The bar shows only on the screens that can select rows: Videos, Music and Files.
        selectionBar.isVisible = browser.selection.active && screen in setOf(Screen.VIDEOS, Screen.MUSIC, Screen.FILES)
        selectionCount.text = "${browser.selection.size} selected"
    }

    private fun selectAll() = launchUi {
        val video = screen == Screen.VIDEOS
        if (video || screen == Screen.MUSIC) {
            // Media screens are paged, so selecting all goes through loadMediaSelection with the
            // folder, display and query, not through the loaded rows.
            loadMediaSelection(this@MainActivity, browser.mediaFolders[video], settings.libraryDisplay, browser.searches[screen].orEmpty(), video)
        } else {
            // Other screens select what adapter.selectable returns.
            browser.selection.all(adapter.selectable()); adapter.refreshSelection(); updateSelection()
        }
    }

    fun confirmDelete(items: List<LibraryItem>) {
        // One item gives "Delete 1 file?", three give "Delete 3 files?".
        MaterialAlertDialogBuilder(this).setTitle("Delete ${items.size} ${if (items.size == 1) "file" else "files"}?")
            .setMessage(items.joinToString("\n", transform = ItemTitle))
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ -> launchUi { deletions.start(items) } }
            .show()
    }

    /**
     * Any item plays as a one-entry playlist with id 0.
     */
    fun play(item: LibraryItem) = PlaylistOpener(listOf(PlaylistItem(0, item.uri, item.title, mimeType = item.mimeType)), this)()

    suspend fun details(item: LibraryItem) = info("Properties", MediaDetails(this).describe(item, dao.historyFor(item.uri)))

    /** The item options menu: each label runMediaOption knows, shown where it applies. */
    private fun options(item: LibraryItem) {
        // Folder rows on media screens have no options menu.
        if (item.indexedFolder != null) return
        launchUi {
            // Only content and file items on the media screens can be selected or deleted here.
            val file = Uri.parse(item.uri).scheme in setOf("content", "file") && (screen == Screen.VIDEOS || screen == Screen.MUSIC)
            // runMediaOption receives this list and the chosen index, so it must get the same
            // labels that were shown.
            val labels = buildList {
                if (file) add("Select file")
                add("Properties"); add("Add to playlist")
                if (screen == Screen.PLAYLIST && activePlaylist != null) add("Remove from playlist")
                if (screen == Screen.STREAMS) { add("Edit stream"); add("Remove saved stream") }
                add(if (dao.isFavorite(item.uri)) "Remove favorite" else "Add favorite")
                if (item.uri.startsWith("https://", true)) add("Download HTTPS file")
                if (file) add("Delete file")
            }
            menu(item.title, labels) { i -> launchUi { runMediaOption(labels, i, item) } }
        }
    }

    suspend fun choosePlaylist(item: LibraryItem) {
        val lists = dao.playlists()
        // The extra label comes last, so an index equal to lists.size means a new playlist.
        menu("Add to playlist", lists.map { it.name } + "New playlist…") { i ->
            if (i < lists.size) launchUi { AddToExistingPlaylist(this@MainActivity, lists, i, item).run() }
            else prompt("New playlist") { ChoosePlaylistNameHandler(this, item)(it) }
        }
    }

    suspend fun download(item: LibraryItem) {
        // A refusal from DownloadPolicy is shown and nothing is queued.
        DownloadPolicy.error(item.uri, item.mimeType)?.let { return info("Download unavailable", it) }
        QueueDownloadAction(item, this, null).invoke(lifecycleScope)
    }

    fun showStreams() {
        begin(Screen.STREAMS)
        action("Add stream") { streamDialog(null) }
        screenJob = launchUi {
            // Each subtitle is the format label and the displayed address, joined by a dot.
            show(dao.streams().map { LibraryItem(it.uri, it.title, "${StreamFormat.fromMime(it.mimeType).label} · ${StreamFormat.displayAddress(it.uri)}", it.mimeType) },
                "Streams", "No saved streams. Tap Add stream.")
        }
    }

    /** Add (item null) or edit a stream: URL, name and format; validateStream refusals stay on the field. */
    fun streamDialog(item: LibraryItem?) {
        val url = EditText(this).apply { setSingleLine(); hint = "https://…"; setText(item?.uri.orEmpty()) }
        val name = EditText(this).apply { setSingleLine(); hint = "Name"; setText(item?.title.orEmpty()) }
        val format = Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, StreamFormat.entries.map { it.label })
            // The spinner starts at the format read from the item's mime type, or from null when
            // adding.
            setSelection(StreamFormat.fromMime(item?.mimeType).ordinal)
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0)
            addView(url); addView(name); addView(format)
        }
        val dialog = MaterialAlertDialogBuilder(this).setTitle(if (item == null) "Add stream" else "Edit stream").setView(box)
            .setNegativeButton("Cancel", null).setPositiveButton("Save and play", null).create()
        dialog.setOnShowListener {
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val value = url.text.toString().trim()
                val refusal = PlaybackPolicy.validateStream(value)
                if (refusal != null) url.error = refusal
                else launchUi { saveStreamAndPlay(value, name.text.toString().ifBlank { Uri.parse(value).host ?: "Stream" }, format, dialog) }
            }
        }
        dialog.show()
    }

    private fun showFavorites() {
        begin(Screen.FAVORITES)
        screenJob = launchUi {
            show(dao.favorites().map { LibraryItem(it.uri, it.title, StreamFormat.displayAddress(it.uri), it.mimeType) },
                "Favorites", "No favorites yet. Use ⋮ → Add favorite on any item.")
        }
    }

    private fun showHistory() {
        begin(Screen.HISTORY)
        // The adapter is captured now, so Clear history refreshes the adapter it belongs to.
        val shown = adapter
        action("Clear history") { launchUi { clearHistoryAndRefresh(this@MainActivity, shown); status.text = "No playback history." } }
        screenJob = launchUi {
            // Each subtitle is the resume point that PlaybackPolicy works out from the stored
            // position and duration.
            show(dao.history().map { LibraryItem(it.uri, it.title, "Resume ${mediaTime(PlaybackPolicy.resumePosition(it.position, it.duration))}", it.mimeType) },
                "History", "No playback history.")
        }
    }

    fun listPlaylists() {
        activePlaylist = null
        // Playlist rows use a "playlist:<id>" uri, so "playlist:7" opens playlist 7.
        val open = { item: LibraryItem -> showPlaylist(item.uri.removePrefix("playlist:").toLong()) }
        begin(Screen.PLAYLIST, click = open, more = { item ->
            menu(item.title, listOf("Open", "Delete playlist")) { if (it == 0) open(item) else PlaylistDeleteDialog(this, item.uri.removePrefix("playlist:").toLong())() }
        })
        action("New playlist") { prompt("New playlist") { PlaylistNameAction(this)(it) } }
        screenJob = launchUi { show(dao.playlists().map { LibraryItem("playlist:${it.id}", it.name, "Playlist") }, "Playlists", "No playlists. Tap New playlist.") }
    }

    fun showPlaylist(id: Long) {
        activePlaylist = id
        begin(Screen.PLAYLIST, scope = "playlist:$id")
        // Play all reads this variable, which stays empty until the load below has finished.
        var items = listOf<PlaylistItem>()
        action("Playlists") { listPlaylists() }
        action("Play all") { PlaylistOpener(items, this)() }
        action("Delete playlist") { PlaylistDeleteDialog(this, id)() }
        screenJob = launchUi {
            val name = dao.playlists().firstOrNull { it.id == id }?.name ?: "Playlist"
            items = dao.playlistItems(id)
            show(items.map { LibraryItem(it.uri, it.title, mimeType = it.mimeType) }, name, "$name is empty. Add items with ⋮ → Add to playlist.")
        }
    }

    fun showDownloads() {
        // Only completed downloads play on a tap.
        begin(Screen.DOWNLOADS, click = { item -> if (downloadEntries.any { it.id == item.downloadId && it.completed }) play(item) }, more = ::downloadOptions)
        action("Refresh") { showDownloads() }
        screenJob = launchUi { refreshDownloads() }
        // A second loop is not started while the first is still active.
        if (downloadLoop?.isActive != true) downloadLoop = lifecycleScope.launch { DownloadsRefreshLoop(this@MainActivity)(this) }
    }

    suspend fun refreshDownloads() {
        // The entries are kept so that taps and options can look up an entry by downloadId.
        downloadEntries = downloads.entries()
        show(downloadEntries.map { it.item() }, "Downloads", "No downloads. Use ⋮ → Download HTTPS file on an HTTPS item.")
    }

    private fun downloadOptions(item: LibraryItem) {
        val entry = downloadEntries.firstOrNull { it.id == item.downloadId } ?: return
        // A completed entry offers Play and Remove; a failed one offers Retry and Remove; Remove
        // is always there.
        val labels = listOfNotNull("Play".takeIf { entry.completed }, "Retry".takeIf { entry.status == DownloadManager.STATUS_FAILED }, "Remove")
        menu(item.title, labels) { i ->
            when (labels[i]) {
                "Play" -> play(item)
                "Retry" -> launchUi { QueueDownloadAction(null, this@MainActivity, entry.id).invoke(this) }
                else -> launchUi { RemoveDownload(this@MainActivity, entry)() }
            }
        }
    }

    suspend fun refreshLibrary(backup: LibraryBackup) = RestorePreferences(this, backup)()
}
