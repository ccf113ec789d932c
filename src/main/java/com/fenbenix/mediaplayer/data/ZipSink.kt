/*
 * Takes archive-style entries; file returns a stream that receives an entry's bytes and may throw
 * FileNotFoundException.
 */
package com.fenbenix.mediaplayer.data

import java.io.FileNotFoundException
import java.io.OutputStream

/** Receives directories and files addressed by their path segments. */
interface ZipSink {
    fun directory(path: List<String>)

    @Throws(FileNotFoundException::class)
    fun file(path: List<String>): OutputStream
}
