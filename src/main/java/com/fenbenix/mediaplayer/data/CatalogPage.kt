/*
 * A slice of catalog entries; hasMore stays true while nextOffset is below total.
 */
package com.fenbenix.mediaplayer.data

data class CatalogPage(val entries: List<CatalogEntry>, val total: Int, val nextOffset: Int) {
    val hasMore get() = nextOffset < total
}
