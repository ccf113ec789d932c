/*
 * Saves a playback queue, its current item, position, repeat mode and shuffle flag as versioned
 * JSON, and rebuilds it with checks.
 */
package com.fenbenix.mediaplayer.playback

import android.net.Uri
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

data class PlaybackCheckpoint(val items: List<QueueEntry>, val index: Int, val position: Long, val repeatMode: Int = 0, val shuffle: Boolean = false) {
    fun json(): String = JSONObject().apply {
        put("schema", 1); put("index", index); put("position", position); put("repeat", repeatMode); put("shuffle", shuffle)
        // Each entry keeps only the uri, title and mime keys that parse reads back.
        put("items", JSONArray().apply { items.forEach { put(JSONObject().put("uri", it.uri).put("title", it.title).put("mime", it.mimeType)) } })
    }.toString()
    companion object {
        // Throws if the schema is not 1, there are 0 or more than 1000 items, a URI is too long or
        // has a scheme other than content, file, https or rtsp (any case), or the index is out of
        // range. Repeat is clamped, so 5 becomes 2, and a position of -30 becomes 0.
        fun parse(value: String): PlaybackCheckpoint { val root = JSONObject(value); require(root.getInt("schema") == 1); val itemsJson = root.getJSONArray("items"); require(itemsJson.length() in 1..1000); val items = (0 until itemsJson.length()).map { val obj = itemsJson.getJSONObject(it); val uri = obj.getString("uri"); val scheme = Uri.parse(uri).scheme?.lowercase(Locale.ROOT); require(uri.length <= 32_768 && scheme in setOf("content", "file", "https", "rtsp")); QueueEntry(uri, obj.optString("title", "Media").take(1024), obj.optString("mime")) }; val index = root.getInt("index"); require(index in items.indices); return PlaybackCheckpoint(items, index, root.getLong("position").coerceAtLeast(0), root.optInt("repeat").coerceIn(0, 2), root.optBoolean("shuffle")) }
    }
}
