/*
 * Keeps a user's multi-file selection as an insertion-ordered map keyed by URI, so each file
 * appears once and at most LIMIT entries are held. Every change increments version, which serves
 * as a change counter, and active marks whether selection mode is on.
 */
package com.fenbenix.mediaplayer.data

// In-memory multi-file selection; it is cleared whenever the scope changes.
class FileSelection {
    var active = false
        private set
    var version = 0L
        private set
    private var scope = ""
    private val values = linkedMapOf<String, LibraryItem>()

    val items: List<LibraryItem> get() = values.values.toList()
    val size get() = values.size
    fun contains(uri: String) = values.containsKey(uri)

    fun enter() { active = true; version++ }
    fun scope(value: String) {
        // clear() runs before the new scope is stored, so changing scope also turns selection mode
        // off.
        if (scope != value) { clear(); scope = value }
    }
    fun toggle(item: LibraryItem) {
        require(item.indexedFolder == null && item.detail != "Folder") { "Select files, not folders." }
        active = true; version++
        if (values.remove(item.uri) == null) {
            require(values.size < LIMIT) { "Select at most 1000 files per action." }
            values[item.uri] = item
        }
    }
    fun all(items: List<LibraryItem>) {
        val files = items.filter { it.indexedFolder == null && it.detail != "Folder" }.distinctBy { it.uri }
        // Checked before clearing, so an oversized list throws and leaves the previous selection
        // unchanged.
        require(files.size <= LIMIT) { "More than 1000 files match. Narrow the search or select a smaller folder." }
        version++; values.clear(); files.forEach { values[it.uri] = it }; active = true
    }
    /**
     * Leaves active as it is, even if the selection becomes empty.
     */
    fun remove(uris: Collection<String>) { version++; uris.forEach(values::remove) }
    fun clear() { version++; values.clear(); active = false }

    companion object { const val LIMIT = 1000 }
}
