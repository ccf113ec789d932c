/*
 * Checks BackupFormat's encode and decode. A round trip keeps local library entries and known
 * preferences, and decode throws IllegalArgumentException on input it refuses. Decoded theme
 * preferences are also made consistent with amoled.
 */
package com.fenbenix.mediaplayer.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupFormatTest {
    /**
     * A content URI, so it counts as local and survives decoding.
     */
    private val local = Favorite("content://media/external/video/media/7", "Clip", "video/mp4")

    @Test
    fun roundTripKeepsLocalEntriesAndKnownPreferences() {
        val backup = LibraryBackup(
            mapOf("resume" to false, "seekMs" to 30_000L, "unknown" to 1),
            listOf(local, Favorite("https://example.invalid/a.mp4", "Stream")),
            listOf(BackupPlaylist("Mix", listOf(local))),
            listOf(Bookmark(uri = local.uri, title = "Clip", position = 5_000)),
        )
        // The https favourite and the unknown preference drop out, while local entries and the two
        // known preferences remain.
        val decoded = BackupFormat.decode(BackupFormat.encode(backup))
        assertEquals(listOf(local), decoded.favorites)
        assertEquals(listOf(BackupPlaylist("Mix", listOf(local))), decoded.playlists)
        assertEquals(5_000L, decoded.bookmarks.single().position)
        assertEquals(mapOf("resume" to false, "seekMs" to 30_000L), decoded.preferences)
    }

    @Test
    fun decodeRefusesForeignDeepNonLocalAndMistypedInput() {
        fun decode(text: String) = BackupFormat.decode(text.toByteArray())
        val body = """"preferences":{},"favorites":[],"playlists":[],"bookmarks":[]"""
        // A different app value is refused even with a valid body.
        assertThrows(IllegalArgumentException::class.java) { decode("""{"app":"other","version":1,$body}""") }
        // 33 nested arrays are too deep for decode to accept.
        assertThrows(IllegalArgumentException::class.java) { decode("[".repeat(33) + "]".repeat(33)) }
        assertThrows(IllegalArgumentException::class.java) {
            decode("""{"app":"com.fenbenix.mediaplayer","version":1,"preferences":{},"favorites":[{"uri":"https://x.invalid/a","title":"a","mime":""}],"playlists":[],"bookmarks":[]}""")
        }
        assertThrows(IllegalArgumentException::class.java) {
            // resume must be a boolean; a string holding true is refused.
            decode("""{"app":"com.fenbenix.mediaplayer","version":1,"preferences":{"resume":"true"},"favorites":[],"playlists":[],"bookmarks":[]}""")
        }
    }

    @Test
    fun amoledForcesDarkThemeAndOtherThemesClearIt() {
        fun prefs(json: String) = BackupFormat.decode(
            """{"app":"com.fenbenix.mediaplayer","version":1,"preferences":$json,"favorites":[],"playlists":[],"bookmarks":[]}""".toByteArray()
        ).preferences
        // amoled true turns theme 1 into 2, theme 1 alone gains amoled false, and theme 0 is
        // refused.
        assertEquals(2, prefs("""{"amoled":true,"theme":1}""")["theme"])
        assertEquals(false, prefs("""{"theme":1}""")["amoled"])
        assertThrows(IllegalArgumentException::class.java) { prefs("""{"theme":0}""") }
    }
}
