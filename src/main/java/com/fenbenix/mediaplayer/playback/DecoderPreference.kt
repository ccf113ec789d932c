/*
 * Orders decoder candidates by mode: 1 puts hardware matches first, 2 puts software matches first,
 * and any other mode returns an unchanged copy.
 */
package com.fenbenix.mediaplayer.playback

object DecoderPreference {
    // Stable sort on the negated predicate, so matching candidates come first.
    fun <T> order(
        candidates: List<T>,
        mode: Int,
        hardware: (T) -> Boolean,
        software: (T) -> Boolean,
    ): List<T> = when (mode) {
        1 -> candidates.sortedBy { !hardware(it) }
        2 -> candidates.sortedBy { !software(it) }
        else -> candidates.toList()
    }
}
