/*
 * Reads the captions stored in captionStore under a media id.
 */
package com.fenbenix.mediaplayer.ui

internal fun PlayerActivity.readSavedCaptions(id: String) = captionStore.read(id)
