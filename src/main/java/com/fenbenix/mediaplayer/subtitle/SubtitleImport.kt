/*
 * Turns a subtitle byte stream or string into a `SubtitleDocument` of timed cues. `read` buffers
 * at most `MAX_BYTES`, picks UTF-16 from a byte-order mark or else strict UTF-8, and unifies line
 * endings. `parse` chooses a format from the file name's extension. Each format sends its start,
 * end and text through `addCue`, which checks the limits, while `clock` and `tenths` turn textual
 * times into milliseconds. Any bad line throws instead of yielding a partial document, and cues
 * are sorted by start at the end.
 */
package com.fenbenix.mediaplayer.subtitle

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

object SubtitleImport {
    const val MAX_BYTES = 2 * 1024 * 1024
    const val MAX_CUES = 20_000
    /**
     * One week in milliseconds: 7*24*60*60*1000 = 604,800,000.
     */
    private const val MAX_TIME = 7L * 24 * 60 * 60 * 1_000

    @Throws(CharacterCodingException::class)
    fun read(input: InputStream): String {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            // The size is checked before each write, so the buffer never passes `MAX_BYTES`; a
            // file of exactly 2 MiB is still accepted.
            if (output.size() + count > MAX_BYTES)
                throw IllegalArgumentException("Subtitles must be smaller than 2 MB.")
            output.write(buffer, 0, count)
        }

        val bytes = output.toByteArray()
        val charset = when {
            bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() -> Charsets.UTF_16LE
            bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() -> Charsets.UTF_16BE
            else -> Charsets.UTF_8
        }

        // `REPORT` makes bad byte sequences throw `CharacterCodingException` instead of being
        // replaced. The decoders keep a leading U+FEFF, so it is stripped here. CRLF is replaced
        // before lone CR so that one CRLF becomes one newline, not two.
        return charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
            .removePrefix("\uFEFF")
            .replace("\r\n", "\n")
            .replace('\r', '\n')
    }

    fun parse(text: String, name: String): SubtitleDocument {
        // The UTF-8 size is measured here because text may reach this method without passing
        // through `read`.
        val byteCount = text.toByteArray(Charsets.UTF_8).size
        if (byteCount > MAX_BYTES) throw IllegalArgumentException("Subtitles must be smaller than 2 MB.")
        if (text.any { it == '\u0000' }) throw IllegalArgumentException("This is not a text subtitle file.")

        // The normalization is repeated so that text not produced by `read` splits into lines the
        // same way.
        val lines = text.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n').lines()
        if (lines.any { it.length > 16 * 1024 }) throw IllegalArgumentException("Subtitle line is too long.")
        val cues = mutableListOf<SubtitleCue>()
        // A name without a dot gives an empty extension, which falls to the else branch.
        val extension = name.substringAfterLast('.', "").lowercase()

        when (extension) {
            "srt", "vtt" -> {
                // Accepts an optional hour field of up to three digits and an optional fraction,
                // with a comma or dot separator. Anything after whitespace following the end time,
                // such as cue settings, is ignored.
                val arrow = Regex("""((?:\d{1,3}:)?\d{1,2}:\d{1,2}(?:[,.]\d{1,3})?)\s*-->\s*((?:\d{1,3}:)?\d{1,2}:\d{1,2}(?:[,.]\d{1,3})?)(?:\s.*)?""")
                var index = 0
                while (index < lines.size) {
                    val line = lines[index++].trim()
                    // VTT note, style and region blocks are skipped up to the next blank line, so
                    // their contents never become cue text.
                    if (extension == "vtt" && (line == "NOTE" || line.startsWith("NOTE ") || line == "STYLE" || line == "REGION")) {
                        while (index < lines.size && lines[index].isNotBlank()) index++
                        continue
                    }
                    val match = arrow.matchEntire(line)
                    if (match == null) {
                        // Lines without an arrow, such as SRT counters or a WEBVTT header, are
                        // skipped. A malformed arrow line is an error.
                        if (line.contains("-->")) throw IllegalArgumentException("Invalid subtitle timestamp.")
                        continue
                    }
                    val body = mutableListOf<String>()
                    // The body runs until a blank line or the end of the input; only the joined
                    // text is trimmed, later in `addCue`.
                    while (index < lines.size && lines[index].isNotBlank()) body += lines[index++]
                    addCue(cues, clock(match.groupValues[1]), clock(match.groupValues[2]), body.joinToString("\n"))
                }
            }
            "mpl" -> lines.filter { it.isNotBlank() }.forEach { line ->
                val pattern = Regex("""\[(\d+)]\[(\d+)](.*)""")
                // MPL2 times are tenths of a second: `[10][25]text` becomes 1000 to 2500 ms, and
                // `|` splits the text into lines.
                val match = pattern.matchEntire(line) ?: throw IllegalStateException("Invalid MPL2 subtitle line.")
                addCue(cues, tenths(match.groupValues[1]), tenths(match.groupValues[2]), match.groupValues[3].replace('|', '\n'))
            }
            "pjs" -> lines.filter { it.isNotBlank() }.forEach { line ->
                val pattern = Regex("""(\d+)\s*,\s*(\d+)\s*,\s*"(.*)"""")
                // The text must be enclosed in quotes; the times are read as tenths of a second,
                // the same way as MPL2.
                val match = pattern.matchEntire(line.trim()) ?: throw IllegalStateException("Invalid PJS subtitle line.")
                addCue(cues, tenths(match.groupValues[1]), tenths(match.groupValues[2]), match.groupValues[3].replace('|', '\n'))
            }
            "sub" -> {
                val microDvdLine = Regex("""\{(\d+)}\{(\d+)}(.*)""")
                // A first non-blank line that starts with a brace selects MicroDVD; otherwise the
                // file is read as SubViewer.
                if (lines.firstOrNull { it.isNotBlank() }?.startsWith("{") == true) {
                    var fps: Double? = null
                    lines.filter { it.isNotBlank() }.forEach { line ->
                        val match = microDvdLine.matchEntire(line) ?: throw IllegalStateException("Invalid MicroDVD subtitle line.")
                        val start = match.groupValues[1].toLong()
                        val end = match.groupValues[2].toLong()
                        // 145,152,000 equals one week in seconds (604,800) times the 240 fps
                        // ceiling.
                        if (start !in 0..145_152_000L || end !in 0..145_152_000L)
                            throw IllegalArgumentException("Invalid MicroDVD frame index.")
                        // A leading {0}{0} or {1}{1} line carries the frame rate instead of text.
                        if (fps == null && start == end && start < 2L) {
                            // The header is recognized only while `fps` is still null. A later
                            // `{1}{1}` line becomes a cue, which `addCue` rejects because its end
                            // does not exceed its start.
                            fps = match.groupValues[3].toDoubleOrNull()
                                ?.takeIf { !it.isInfinite() && !it.isNaN() && it in 1.0..240.0 }
                                ?: throw IllegalArgumentException("Invalid MicroDVD frame rate.")
                            return@forEach
                        }
                        val frameRate = fps ?: throw IllegalStateException("MicroDVD requires a {1}{1} frame-rate header; no frame rate is guessed.")
                        // Frames are converted to milliseconds and truncated: at 25 fps,
                        // `{50}{100}` gives 2000 to 4000 ms.
                        addCue(cues, (start * 1_000 / frameRate).toLong(), (1_000 * end / frameRate).toLong(), match.groupValues[3].replace('|', '\n'))
                    }
                } else {
                    // SubViewer times need hours and a fraction. Non-matching lines, such as
                    // header tags, are skipped silently.
                    val subViewer = Regex("""(\d{1,3}:\d{1,2}:\d{1,2}[.,]\d{1,3})\s*,\s*(\d{1,3}:\d{1,2}:\d{1,2}[.,]\d{1,3})""")
                    var index = 0
                    while (index < lines.size) {
                        val line = lines[index++].trim()
                        val match = subViewer.matchEntire(line) ?: continue
                        val body = mutableListOf<String>()
                        while (index < lines.size && lines[index].isNotBlank()) body += lines[index++]
                        addCue(cues, clock(match.groupValues[1]), clock(match.groupValues[2]), body.joinToString("\n").replace("[br]", "\n"))
                    }
                }
            }
            "txt" -> {
                // TMPlayer lines have no fraction, and the text follows the colon after the
                // seconds.
                val pattern = Regex("""(\d{1,3}:\d{1,2}:\d{1,2}):(.*)""")
                val rows = lines.filter { it.isNotBlank() }.map { line ->
                    val match = pattern.matchEntire(line) ?: throw IllegalStateException("TXT subtitles must use TMPlayer h:mm:ss:text timing.")
                    clock(match.groupValues[1]) to match.groupValues[2].replace('|', '\n')
                }
                // Start times must strictly increase, because each cue ends where the next one
                // starts; equal times would give a zero-length cue.
                if (!rows.zipWithNext().all { (a, b) -> a.first < b.first }) throw IllegalArgumentException("TMPlayer times must increase.")
                // The last TMPlayer cue has no successor, so it lasts five seconds.
                rows.forEachIndexed { index, (start, body) ->
                    addCue(cues, start, rows.getOrNull(index + 1)?.first ?: (start + 5_000), body)
                }
            }
            else -> throw IllegalStateException("Choose SRT, VTT, MPL2 (.mpl), PJS, MicroDVD/SubViewer (.sub), or TMPlayer (.txt). ASS/SSA and TTML use the native renderer.")
        }

        // This also fires when every parsed cue had blank text.
        if (cues.isEmpty()) throw IllegalArgumentException("No valid subtitle cues found.")
        // `sortedBy` is stable, so cues with equal starts keep their order from the file.
        return SubtitleDocument(cues.sortedBy { it.start })
    }

    private fun addCue(cues: MutableList<SubtitleCue>, start: Long, end: Long, text: String) {
        // A start of 0 is allowed, but the end must be at least 1 ms and after the start, and both
        // must be at most one week.
        if (start !in 0..MAX_TIME || end !in 1..MAX_TIME || end <= start)
            throw IllegalArgumentException("Invalid subtitle timing.")
        // The cap is checked before the blank-text test, so once 20,000 cues exist, even a blank
        // cue throws.
        if (cues.size >= MAX_CUES) throw IllegalArgumentException("Too many subtitle cues.")
        val value = text.trim()
        // Cues with blank text are dropped silently after their timing has passed the checks.
        if (value.isNotBlank()) cues += SubtitleCue(start, end, value)
    }

    /**
     * The bound of `MAX_TIME / 100` (6,048,000) keeps the product within one week: "25" becomes
     * 2500 ms. Digits too long for a Long make `toLong` throw `NumberFormatException`.
     */
    private fun tenths(value: String): Long = value.toLong().also {
        if (it !in 0..MAX_TIME / 100) throw IllegalArgumentException("Invalid subtitle timestamp.")
    } * 100

    private fun clock(value: String): Long {
        val parts = value.replace(',', '.').split(':')
        require(parts.size in 2..3)
        val hours = if (parts.size == 3) parts[0].toLong() else 0L
        val minutes = parts[parts.size - 2].toLong()
        val seconds = parts.last().split('.')
        val secs = seconds[0].toLong()
        // The fraction is padded on the right, so "5" means 500 ms and "05" means 50 ms.
        val fraction = (seconds.getOrNull(1) ?: "").padEnd(3, '0')
        if (!(hours in 0..168 && minutes in 0..59 && secs in 0..59 && fraction.length <= 3))
            throw IllegalArgumentException("Invalid subtitle timestamp.")
        // Example: "01:02:03,4" gives 3,600,000 + 120,000 + 3,000 + 400 = 3,723,400 ms. Hours up
        // to 168 pass here, and `addCue` still caps the result at one week.
        return hours * 3_600_000 + minutes * 60_000 + secs * 1_000 + fraction.toLong()
    }
}
