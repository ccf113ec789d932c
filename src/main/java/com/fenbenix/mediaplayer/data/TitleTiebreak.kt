/*
 * Wraps a comparator and, when it reports a tie, orders the entries by lowercased title, always
 * ascending.
 */
package com.fenbenix.mediaplayer.data

internal class TitleTiebreak(
    private val order: Comparator<CatalogEntry>
) : Comparator<CatalogEntry> {
    override fun compare(left: CatalogEntry, right: CatalogEntry): Int {
        val primary = order.compare(left, right)
        return if (primary != 0) primary else left.title.lowercase().compareTo(right.title.lowercase())
    }
}
