/*
 * Holds subtitle cues and maps playback positions to cue time by subtracting the delay and scaling
 * by a rate in thousandths. The binary search in activeAt and the scans in adjacent assume the
 * cues are ordered by start. Exports to SRT use the same mapping.
 */
package com.fenbenix.mediaplayer.subtitle

import java.util.Locale

data class SubtitleDocument(
    val cues: List<SubtitleCue>,
) {
    // Running maximum of cue end times, lets the backward scan in activeAt stop early.
    private val maximumEnds = cues.runningFold(0L) { end, cue -> maxOf(end, cue.end) }.drop(1)

    fun activeAt(position: Long, delayMs: Long, ratePermille: Int = 1_000): List<SubtitleCue> {
        require(ratePermille in 500..2_000)
        // Worked example: a position of 10_000 with a delay of 2_000 at a rate of 1_500 gives a
        // cue time of 12_000.
        val time = (position - delayMs) * ratePermille / 1_000
        var low = 0
        var high = cues.size
        // The search ends with low at the first cue whose start is after time, so only cues before
        // it can be active.
        while (low < high) {
            val mid = (low + high) ushr 1
            if (cues[mid].start <= time) low = mid + 1 else high = mid
        }
        val active = buildList {
            for (index in (low - 1) downTo 0) {
                // The maximum end over cues 0..index is at most time, so no earlier cue can still
                // be showing.
                if (maximumEnds[index] <= time) break
                val cue = cues[index]
                if (cue.start <= time && cue.end > time) {
                    add(cue)
                    // Keeps at most eight cues, those that start latest; asReversed then restores
                    // ascending start order.
                    if (size == 8) break
                }
            }
        }.asReversed()
        return active
    }

    fun adjacent(position: Long, direction: Int, delayMs: Long, ratePermille: Int = 1_000): Long? {
        require(ratePermille in 500..2_000)
        // Inverts the activeAt mapping and turns a cue time back into a playback position.
        fun adjusted(value: Long) = value * 1_000 / ratePermille + delayMs
        val starts = cues
            .filter { adjusted(it.end) > 0L }
            .map { adjusted(it.start).coerceAtLeast(0L) }
            .distinct()
        // The 100 ms margin keeps a position sitting on a start from returning that same start.
        return if (direction > 0) starts.firstOrNull { it > position + 100L }
        else starts.lastOrNull { it < position - 100L }
    }

    fun srt(delayMs: Long, ratePermille: Int = 1_000): String {
        require(ratePermille in 500..2_000)
        require(delayMs in -600_000L..600_000L) {
            "Subtitle delay must be within 10 minutes."
        }
        require(cues.all { it.end * 1_000 / ratePermille + delayMs <= 604_800_000L }) {
            "Adjusted subtitles exceed the seven-day import range."
        }
        var index = 0
        return buildString {
            cues.forEach { cue ->
                val end = cue.end * 1_000 / ratePermille + delayMs
                // Cues that end at or before zero are dropped. Numbering counts only the cues that
                // are written.
                if (end <= 0L) return@forEach
                append(++index).append('\n')
                append(stamp((cue.start * 1_000 / ratePermille + delayMs).coerceAtLeast(0L))).append(" --> ")
                    .append(stamp(end)).append('\n')
                append(cue.text).append("\n\n")
            }
        }
    }

    /**
     * Worked example: 3_723_004 ms gives 01:02:03,004.
     */
    private fun stamp(ms: Long): String = String.format(
        Locale.ROOT,
        "%02d:%02d:%02d,%03d",
        ms / 3_600_000, (ms / 60_000) % 60, (ms / 1_000) % 60, ms % 1_000,
    )
}
