/*
 * Stands in for the device's media index (Android's MediaStore provider, authority "media"). It
 * serves the Video and Audio collections (content://media/external/{video,audio}/media and their
 * single rows .../<id>) from the files under one folder: each query scans the folder into an
 * in-memory SQLite table, so projection, selection and sort order work as SQL. It opens a row's
 * file for reading, deletes the file on delete, and answers MediaStore.createDeleteRequest with a
 * PendingIntent that the start shows as the system's delete prompt.
 */
package com.fenbenix.mediaplayer.stubs

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile

class MediaIndexProvider(private val root: File) : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY, kind TEXT, _display_name TEXT, _size INTEGER, " +
                "mime_type TEXT, date_modified INTEGER, relative_path TEXT, volume_name TEXT, duration INTEGER, " +
                "width INTEGER, height INTEGER, album_id INTEGER, capture_framerate REAL, _data TEXT)",
        )
        for (kind in listOf("video", "audio")) {
            db.execSQL(
                "CREATE VIEW $kind AS SELECT _id, _display_name, _size, mime_type, date_modified, relative_path, " +
                    "volume_name, duration, width, height, album_id, capture_framerate, _data FROM files WHERE kind = '$kind'",
            )
        }
        return true
    }

    /** The collection ("video" or "audio") and the row id of a MediaStore uri, e.g. external/video/media/7. */
    private fun target(uri: Uri): Pair<String, Long?> {
        val segments = uri.pathSegments
        require(segments.size >= 3 && segments[1] in setOf("video", "audio") && segments[2] == "media") { "Unknown uri $uri" }
        return segments[1] to segments.getOrNull(3)?.toLong()
    }

    /** Rebuilds the table from the folder's media files. */
    @Synchronized
    private fun scan() {
        db.beginTransaction()
        try {
            db.delete("files", null, null)
            root.walkTopDown().onEnter { it == root || !it.name.startsWith(".") }
                .filter { it.isFile && !it.name.startsWith(".") && kindOf(it.name) != null }
                .forEach { file ->
                    val relative = file.parentFile!!.relativeTo(root).path
                    val wav = if (file.extension.lowercase() == "wav") wavDurationMs(file) else 0L
                    db.insert("files", null, ContentValues().apply {
                        put("_id", idOf(file))
                        put("kind", kindOf(file.name))
                        put("_display_name", file.name)
                        put("_size", file.length())
                        put("mime_type", mimeOf(file.name))
                        put("date_modified", file.lastModified() / 1000)
                        put("relative_path", if (relative.isEmpty()) "" else "$relative/")
                        put("volume_name", "external_primary")
                        put("duration", wav)
                        put("width", 0)
                        put("height", 0)
                        put("album_id", 0)
                        putNull("capture_framerate")
                        put("_data", file.absolutePath)
                    })
                }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** A stable positive id per path below the root. */
    private fun idOf(file: File) = (file.relativeTo(root).path.hashCode().toLong() and 0x7fffffffL) + 1

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (kind, id) = target(uri)
        scan()
        val where = listOfNotNull(id?.let { "_id = ?" }, selection?.let { "($it)" }).joinToString(" AND ")
        val args = listOfNotNull(id?.toString()) + selectionArgs.orEmpty()
        return db.query(kind, projection, where.ifEmpty { null }, args.toTypedArray(), null, null, sortOrder)
    }

    /** The file of a single-row uri, or FileNotFoundException. */
    private fun fileOf(uri: Uri): File {
        val (kind, id) = target(uri)
        if (id == null) throw FileNotFoundException("Not a single row: $uri")
        scan()
        db.query(kind, arrayOf("_data"), "_id = ?", arrayOf(id.toString()), null, null, null).use {
            if (!it.moveToFirst()) throw FileNotFoundException("No media row for $uri")
            return File(it.getString(0))
        }
    }

    override fun getType(uri: Uri): String {
        val (kind, id) = target(uri)
        return if (id == null) "vnd.android.cursor.dir/$kind" else mimeOf(fileOf(uri).name)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val file = try { fileOf(uri) } catch (_: FileNotFoundException) { return 0 }
        return if (file.delete()) 1 else 0
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_delete_request") return super.call(method, arg, extras)
        val clip = if (Build.VERSION.SDK_INT >= 33) extras?.getParcelable("clip_data", ClipData::class.java)
        else @Suppress("DEPRECATION") extras?.getParcelable("clip_data")
        val uris = ArrayList((0 until (clip?.itemCount ?: 0)).map { clip!!.getItemAt(it).uri })
        val intent = Intent(ACTION_DELETE_REQUEST).setPackage(context!!.packageName).putParcelableArrayListExtra(EXTRA_URIS, uris)
        val pending = PendingIntent.getActivity(context, uris.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Bundle().apply { putParcelable("result", pending) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("The stand-in media index is read from its folder.")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("The stand-in media index is read from its folder.")

    companion object {
        /** The action of the delete prompt's intent; EXTRA_URIS lists the rows to delete. */
        const val ACTION_DELETE_REQUEST = "com.fenbenix.mediaplayer.stubs.DELETE_REQUEST"
        const val EXTRA_URIS = "uris"

        private val types = mapOf(
            "mp4" to "video/mp4", "mkv" to "video/x-matroska", "webm" to "video/webm", "3gp" to "video/3gpp",
            "wav" to "audio/x-wav", "mp3" to "audio/mpeg", "ogg" to "audio/ogg", "m4a" to "audio/mp4", "flac" to "audio/flac",
            "srt" to "application/x-subrip", "vtt" to "text/vtt", "ass" to "text/x-ssa", "ssa" to "text/x-ssa",
            "ttml" to "application/ttml+xml", "txt" to "text/plain", "json" to "application/json", "zip" to "application/zip",
            "png" to "image/png", "jpg" to "image/jpeg",
        )

        /** The MIME type of a file name by its extension (the device's MimeTypeMap is empty here). */
        fun mimeOf(name: String) = types[name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"

        private fun kindOf(name: String) = mimeOf(name).substringBefore('/').takeIf { it == "video" || it == "audio" }

        /** Duration of a PCM WAV file from its RIFF header: data size / byte rate, or 0 when unreadable. */
        fun wavDurationMs(file: File): Long = RandomAccessFile(file, "r").use { input ->
            fun int32(): Long { val b = ByteArray(4); input.readFully(b); return (0..3).sumOf { (b[it].toLong() and 0xff) shl (8 * it) } }
            fun tag(): String { val b = ByteArray(4); input.readFully(b); return String(b, Charsets.US_ASCII) }
            try {
                if (tag() != "RIFF" || int32() < 0 || tag() != "WAVE") return 0
                var byteRate = 0L
                var chunk = tag()
                var size = int32()
                while (chunk != "data") {
                    val start = input.filePointer
                    if (chunk == "fmt ") { input.seek(start + 8); byteRate = int32() }
                    input.seek(start + size + (size and 1))
                    chunk = tag(); size = int32()
                }
                if (byteRate > 0) size * 1000 / byteRate else 0
            } catch (_: java.io.EOFException) { 0L }
        }
    }
}
