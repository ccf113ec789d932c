/*
 * Wraps a comparator and breaks its ties by exact, case-sensitive uri comparison, so entries with
 * distinct uris never compare equal.
 */
package com.fenbenix.mediaplayer.data

internal class UriTiebreak(
    private val order: Comparator<CatalogEntry>
) : Comparator<CatalogEntry> {
    override fun compare(left: CatalogEntry, right: CatalogEntry): Int {
        val primary = order.compare(left, right)
        return if (primary != 0) primary else left.uri.compareTo(right.uri)
    }
}
