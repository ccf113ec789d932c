/*
 * Declares a byte transfer: an expected length, source and target streams, and commit, source
 * deletion and abort operations.
 */
package com.fenbenix.mediaplayer.data

import java.io.InputStream
import java.io.OutputStream

interface TransferBackend {
    val expectedLength: Long

    fun openSource(): InputStream

    fun openTarget(): InputStream

    fun createTarget(): OutputStream

    fun commit()

    fun deleteSource(): Boolean

    fun abort()
}
