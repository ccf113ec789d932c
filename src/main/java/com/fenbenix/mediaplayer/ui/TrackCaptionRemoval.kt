/*
 * Deletes a caption entry from captionStore by its id.
 */
package com.fenbenix.mediaplayer.ui

internal fun PlayerActivity.removeCaption(id: String) {
    captionStore.remove(id)
}
