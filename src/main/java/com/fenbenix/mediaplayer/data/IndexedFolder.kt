/*
 * Names a folder by storage volume and relative path, deriving display labels and parent folders.
 */
package com.fenbenix.mediaplayer.data

data class IndexedFolder(val volume: String, val path: String) {
    val name get() = path.trimEnd('/').substringAfterLast('/').ifBlank { storageName }
    val storageName get() = if (volume in setOf("external", "external_primary")) "Internal storage" else "Storage $volume"
    val displayPath get() = "$storageName / $path"
    /**
     * For example, the parent of "a/b/" is "a/", the parent of "a/" is the root "", and the root
     * returns null.
     */
    fun parent(): IndexedFolder? = path.trimEnd('/').takeIf(String::isNotEmpty)?.let { copy(path = it.substringBeforeLast('/', "").let { v -> if (v.isEmpty()) "" else "$v/" }) }
}
