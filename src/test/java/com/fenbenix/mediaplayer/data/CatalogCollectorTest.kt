/*
 * Feeds CatalogEntry values one by one into CatalogCollector and checks the page that finish
 * returns. The tests cover paging in title order, folder grouping in the default display, and the
 * entries a filter leaves out.
 */
package com.fenbenix.mediaplayer.data

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogCollectorTest {
    private val movies = IndexedFolder("external_primary", "Movies/")
    /**
     * Every entry has 1,000 bytes and, unless given, a 60 s duration.
     */
    private fun entry(title: String, folder: IndexedFolder = movies, duration: Long = 60_000) =
        CatalogEntry("content://media/external/video/media/$title", title, folder, "video/mp4", bytes = 1_000, duration = duration)

    @Test
    fun filesArePagedInSortOrderWithTotalAndNextOffset() {
        val display = LibraryDisplay(mode = MediaViewMode.FILES)
        // Entries arrive out of order but come back sorted. Offset 0 with limit 2 gives a and b
        // out of 4, with nextOffset 2.
        val first = CatalogCollector(display, null, "", false, 0, 2).apply { listOf("d", "b", "a", "c").forEach { add(entry(it)) } }.finish()
        assertEquals(listOf("a", "b"), first.entries.map { it.title })
        assertEquals(4, first.total); assertEquals(2, first.nextOffset)
        val second = CatalogCollector(display, null, "", false, first.nextOffset, 2).apply { listOf("d", "b", "a", "c").forEach { add(entry(it)) } }.finish()
        assertEquals(listOf("c", "d"), second.entries.map { it.title })
        // The second page reaches the end, so hasMore is false.
        assertEquals(false, second.hasMore)
    }

    @Test
    fun foldersModeGroupsAtTopAndListsFilesInsideTheOpenFolder() {
        val music = IndexedFolder("external_primary", "Music/")
        val items = listOf(entry("a"), entry("b"), entry("s", music))
        val top = CatalogCollector(LibraryDisplay(), null, "", false, 0, 10).apply { items.forEach(::add) }.finish()
        assertEquals(listOf("Movies" to 2, "Music" to 1), top.entries.map { it.title to it.count })
        // Two 1,000-byte files round to 0.0 MB, and volume external_primary is named Internal
        // storage.
        assertEquals("2 media files · 0.0 MB · Internal storage / Movies/", top.entries[0].item(LibraryDisplay()).detail)
        val inside = CatalogCollector(LibraryDisplay(), movies, "", false, 0, 10).apply { items.forEach(::add) }.finish()
        // Opening Movies lists its files rather than folders and leaves out the Music entry.
        assertEquals(listOf("a", "b"), inside.entries.map { it.title })
    }

    @Test
    fun hiddenShortAndUnmatchedEntriesAreSkipped() {
        val display = LibraryDisplay(mode = MediaViewMode.FILES, minimumSeconds = 30)
        // With query clip and a 30 s minimum, four entries drop: .clip for its leading dot, the 10
        // s clip for its length, the .secret/ folder entry, and the unmatched title other.
        val page = CatalogCollector(display, null, "clip", false, 0, 10).apply {
            add(entry("clip one")); add(entry(".clip")); add(entry("clip short", duration = 10_000))
            add(entry("clip hidden", IndexedFolder("external_primary", ".secret/"))); add(entry("other"))
        }.finish()
        assertEquals(listOf("clip one"), page.entries.map { it.title })
    }
}
