/*
 * A stateless function object that maps a library item to its title.
 */
package com.fenbenix.mediaplayer.ui

import com.fenbenix.mediaplayer.data.LibraryItem

internal object ItemTitle : (LibraryItem) -> CharSequence {
    override fun invoke(item: LibraryItem): CharSequence = item.title
}
