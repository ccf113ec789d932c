package com.fenbenix.mediaplayer.ui

// Intentionally does nothing.
internal fun MainActivity.showMediaMoreAction() {
}
