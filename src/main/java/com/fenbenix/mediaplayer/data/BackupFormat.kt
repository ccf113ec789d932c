/*
 * Turns a library backup of preferences, favorites, playlists and bookmarks into UTF-8 JSON bytes
 * and parses it back, enforcing limits on size, entry count, nesting and values. encode drops
 * non-local URIs, checks size and count while it goes, builds the document and then runs decode on
 * its own output, so anything it writes must also pass restore checks. decode scans bracket depth
 * before JSONObject parses the text, checks the header, reads each section through one shared
 * entry counter and keeps only known preferences with valid types and ranges.
 */
package com.fenbenix.mediaplayer.data

import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

object BackupFormat {
    /**
     * Shared cap for read, encode and decode: 2 × 1024 × 1024 = 2,097,152 bytes.
     */
    const val MAX_BYTES = 2 * 1024 * 1024
    /**
     * One total across favorites, playlists, playlist items and bookmarks, not a per-list limit.
     */
    private const val MAX_ENTRIES = 10_000

    fun local(uri: String): Boolean = runCatching {
        val parsed = URI(uri)
        require(uri.length <= 8192 && uri.none { it.code < 32 })
        when (parsed.scheme?.lowercase()) {
            "content" -> !parsed.authority.isNullOrBlank()
            "file" -> parsed.path?.startsWith('/') == true
            else -> false
        }
    }.getOrDefault(false)

    fun read(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
        while (true) {
            val count = input.read(buffer); if (count < 0) break
            // Checked before writing, so the buffer never exceeds MAX_BYTES: exactly 2,097,152
            // bytes pass, and one byte more throws.
            require(output.size() + count <= MAX_BYTES) { "Backup is larger than 2 MB." }
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }

    /**
     * Rejects values longer than max characters (1024 by default) or containing NUL.
     */
    private fun text(json: JSONObject, key: String, max: Int = 1024): String = json.getString(key)
        .also { require(it.length <= max && '\u0000' !in it) { "Invalid backup text." } }

    private fun entry(json: JSONObject): Favorite {
        val uri = text(json, "uri", 8192)
        // Restore rejects non-local URIs outright, while encode silently drops them.
        require(local(uri)) { "Only local media references may be restored." }
        return Favorite(uri, text(json, "title"), text(json, "mime", 128))
    }

    private fun json(favorite: Favorite) = JSONObject()
        .put("uri", favorite.uri).put("title", favorite.title).put("mime", favorite.mimeType)

    fun encode(value: LibraryBackup): ByteArray {
        // Estimate the encoded size and count the entries before building the document.
        var estimated = JSONObject(value.preferences).toString().toByteArray().size + 256
        var count = 0
        // Throws as soon as either limit is crossed, before the full document is built.
        fun budget(entry: JSONObject) {
            estimated += entry.toString().toByteArray().size + 2; count++
            require(estimated <= MAX_BYTES && count <= MAX_ENTRIES) { "Collections exceed backup limits." }
        }
        value.favorites.filter { local(it.uri) }.forEach { budget(json(it)) }
        // The cap of 200 playlists matches decode; each playlist name counts as one entry, plus 32
        // bytes for its wrapper.
        require(value.playlists.size <= 200); value.playlists.forEach { budget(
            JSONObject().put("name", it.name)
        ); estimated += 32; it.items.filter { item -> local(item.uri) }.forEach { item -> budget(json(item)) } }
        value.bookmarks.filter { local(it.uri) }.forEach { bookmark -> budget(
            json(Favorite(bookmark.uri, bookmark.title)).put("position", bookmark.position)
        ) }
        // Built with the same local filters the budget used; app and version must match the header
        // decode checks.
        val root = JSONObject()
            .put("app", "com.fenbenix.mediaplayer").put("version", 1)
            .put("preferences", JSONObject(value.preferences))
            .put("favorites", JSONArray(value.favorites.filter { local(it.uri) }.map { json(it) }))
            .put("playlists", JSONArray(value.playlists.map { playlist ->
                JSONObject().put("name", playlist.name).put("items", JSONArray(
                    playlist.items.filter { local(it.uri) }.map { json(it) }
                ))
            }))
            .put("bookmarks", JSONArray(value.bookmarks.filter { local(it.uri) }.map {
                json(Favorite(it.uri, it.title)).put("position", it.position)
            }))
        // The estimate is only approximate, so the real byte length is checked again.
        return root.toString().toByteArray().also {
            require(it.size <= MAX_BYTES) { "Collections exceed the 2 MB backup limit." }
            // The result is discarded; this is a validation pass, so a title over 1024 characters
            // or a blank playlist name makes encode throw.
            decode(it)
        }
    }

    fun decode(bytes: ByteArray): LibraryBackup {
        require(bytes.size <= MAX_BYTES) { "Backup is larger than 2 MB." }
        val text = String(bytes, Charsets.UTF_8)
        // Check nesting depth and balanced brackets before parsing.
        var depth = 0; var quoted = false; var escaped = false
        // Brackets inside strings are ignored, and a backslash skips the next character, so \"
        // does not end a string; "{\"a\":[1]}" reaches depth 2.
        for (char in text) if (quoted) {
            if (escaped) escaped = false else if (char == '\\') escaped = true else if (char == '"') quoted = false
        } else when (char) {
            '"' -> quoted = true
            '{', '[' -> require(++depth <= 32) { "Backup nesting is too deep." }
            '}', ']' -> require(--depth >= 0) { "Invalid backup structure." }
        }
        // A leftover open bracket or an unclosed string fails here.
        require(depth == 0 && !quoted) { "Incomplete backup structure." }
        val json = JSONObject(text)
        require(json.getString("app") == "com.fenbenix.mediaplayer" && json.getInt("version") == 1) {
            "Unsupported backup format."
        }
        var items = 0
        // items accumulates across every call, so a playlist counts once in the playlists array
        // and each of its items counts again.
        fun entries(array: JSONArray) = array.also { items += it.length() }.let { value ->
            require(items <= MAX_ENTRIES) { "Too many backup entries." }
            (0 until value.length()).map { value.getJSONObject(it) }
        }
        val favorites = entries(json.getJSONArray("favorites")).map { entry(it) }
        val listsJson = json.getJSONArray("playlists"); require(listsJson.length() <= 200) { "Too many playlists." }
        val playlists = entries(listsJson).map { list ->
            val name = text(list, "name"); require(name.isNotBlank()) { "Playlist name is empty." }
            BackupPlaylist(name, entries(list.getJSONArray("items")).map { entry(it) })
        }
        val bookmarks = entries(json.getJSONArray("bookmarks")).map {
            val media = entry(it); val position = it.getLong("position")
            // The upper bound of 604,800,000 ms is seven days.
            require(position in 0..604_800_000L) { "Invalid bookmark position." }
            Bookmark(uri = media.uri, title = media.title, position = position)
        }
        // Only the keys listed below are copied, so unknown keys are dropped.
        val old = json.getJSONObject("preferences"); val prefs = mutableMapOf<String, Any>()
        // A string such as "true" is rejected because the value must be a real JSON boolean.
        fun bool(key: String) = old.has(key).also {
            if (it) { require(old.get(key) is Boolean); prefs[key] = old.getBoolean(key) }
        }
        listOf("gestureVolumeRight", "doubleTapPlayPause", "showPlayerClock",
            "showPlayerBattery", "showRemainingTime", "autoPip", "resume", "hidden", "gestures", "amoled",
            "embeddedSubtitleStyles",
            "subtitleBackground", "libraryGrid", "libraryDescending", "fieldDuration", "fieldSize",
            "fieldResolution", "fieldPath", "fieldDate", "fieldPlayed", "fieldFrameRate", "fieldType",
            "backgroundPlayback", "videoDisplay", "showPlayerShortcuts", "mirror", "verticalFlip",
            "playerNight").forEach(::bool)
        mapOf("decoderPreference" to 0..2, "theme" to -1..2, "subtitleSize" to 0..2,
            "subtitleFont" to 0..2, "subtitlePosition" to 0..35, "aspectRatio" to 0..2,
            "libraryMode" to 0..2, "librarySort" to 0..9, "minimumSeconds" to 0..3_600,
            "playerOrientation" to 0..2).forEach { (key, range) ->
            if (old.has(key)) old.getInt(key).also {
                // theme accepts -1, 1 or 2, since 0 is excluded.
                require(it in range && (key != "theme" || it != 0)); prefs[key] = it
            }
        }
        if (old.has("playerShortcuts")) old.getString("playerShortcuts").also {
            // Each comma-separated piece must name a PlayerShortcut entry or be empty, so "" and
            // "A,,B" are valid if A and B exist.
            require(it.length <= 512 && it.split(',').all { id ->
                id.isEmpty() || PlayerShortcut.entries.any { shortcut -> shortcut.name == id }
            })
            prefs["playerShortcuts"] = it
        }
        if (old.has("subtitleColor")) old.getInt("subtitleColor").also {
            require(it in setOf(Color.WHITE, Color.YELLOW, Color.CYAN)); prefs["subtitleColor"] = it
        }
        if (old.has("seekMs")) old.getLong("seekMs").also {
            require(it in setOf(5_000L, 10_000L, 30_000L)); prefs["seekMs"] = it
        }
        // amoled true forces theme 2, so amoled true with theme 1 becomes theme 2; any other
        // explicit theme sets amoled to false.
        if (prefs["amoled"] == true) prefs["theme"] = 2
        else if (prefs["theme"] != null && prefs["theme"] != 2) prefs["amoled"] = false
        return LibraryBackup(prefs, favorites, playlists, bookmarks)
    }
}
