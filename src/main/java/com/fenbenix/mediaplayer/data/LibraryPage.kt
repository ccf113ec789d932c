/*
 * A page of items, the key for the next page, and whether more follow.
 */
package com.fenbenix.mediaplayer.data

data class LibraryPage(val items: List<LibraryItem>, val nextKey: Long, val hasMore: Boolean)
