/*
 * Formats a byte as two zero-padded lowercase hex digits, so 10 gives "0a" and -1 gives "ff".
 */
package com.fenbenix.mediaplayer.ui

internal fun Byte.hexByte(): CharSequence =
    String.format("%02x", this)
