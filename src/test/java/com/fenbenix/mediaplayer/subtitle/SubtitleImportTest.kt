/*
 * Parses small files in several subtitle formats and expects each to yield the same two cues, 1.0
 * to 4.0 s with two lines and 5.5 to 7.0 s with one. The format is chosen from the file name and
 * the text: a .sub file is read as MicroDVD or as SubViewer depending on its content. read turns
 * bytes into text, handling byte order marks and a size limit, and the refusals show which faults
 * throw IllegalStateException and which IllegalArgumentException.
 */
package com.fenbenix.mediaplayer.subtitle

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Each format parses a small real file of its kind into the same two cues. */
class SubtitleImportTest {
    private val twoCues = listOf(Triple(1000L, 4000L, "Hello\nworld"), Triple(5500L, 7000L, "Second"))

    /**
     * Reduces each parsed cue to its start and end in milliseconds and its text.
     */
    private fun cues(text: String, name: String) = SubtitleImport.parse(text, name).cues.map { Triple(it.start, it.end, it.text) }

    @Test fun srtWithUtf8BomFromRead() {
        // A UTF-8 byte order mark, CRLF line ends and an upper-case extension must all be handled.
        val file = "\uFEFF1\r\n00:00:01,000 --> 00:00:04,000\r\nHello\r\nworld\r\n\r\n2\r\n00:00:05,500 --> 00:00:07,000\r\nSecond\r\n"
        assertEquals(twoCues, cues(SubtitleImport.read(file.toByteArray().inputStream()), "Film.SRT"))
    }

    @Test fun vttSkipsNoteAndStyleBlocks() {
        // The NOTE block holds an arrow that must not be taken for a cue; the cue identifier intro
        // and the settings after the times are skipped, and the first cue uses the short mm:ss.mmm
        // form.
        val file = "WEBVTT\n\nNOTE a remark --> not a cue\n\nSTYLE\n::cue { color: yellow }\n\nintro\n" +
            "00:01.000 --> 00:04.000 align:start line:90%\nHello\nworld\n\n00:00:05.500 --> 00:00:07.000\nSecond\n"
        assertEquals(twoCues, cues(file, "film.vtt"))
    }

    /**
     * MPL2 times are tenths of a second, so [10] is 1000 ms and [55] 5500 ms; a vertical bar is a
     * line break.
     */
    @Test fun mpl2InTenths() = assertEquals(twoCues, cues("[10][40]Hello|world\n[55][70]Second\n", "film.mpl"))

    @Test fun pjsInTenths() = assertEquals(twoCues, cues("    10,     40, \"Hello|world\"\n    55,     70, \"Second\"\n", "film.pjs"))

    /**
     * The header line sets 10 frames per second, so frame 10 is 1000 ms and frame 55 is 5500 ms.
     */
    @Test fun microDvdUsesFrameRateHeader() =
        assertEquals(twoCues, cues("{1}{1}10.000\n{10}{40}Hello|world\n{55}{70}Second\n", "film.sub"))

    @Test fun subViewerWithHeaderAndBreaks() {
        // The header blocks and the style line are skipped; times are in hundredths of a second
        // and [br] is a line break.
        val file = "[INFORMATION]\n[TITLE]Film\n[AUTHOR]\n[END INFORMATION]\n[SUBTITLE]\n[COLF]&HFFFFFF,[STYLE]bd,[SIZE]18,[FONT]Arial\n" +
            "00:00:01.00,00:00:04.00\nHello[br]world\n\n00:00:05.50,00:00:07.00\nSecond\n"
        assertEquals(twoCues, cues(file, "film.sub"))
    }

    /**
     * TMPlayer lines give only a start, so the first cue ends where the next begins at 5000 ms;
     * here the last one ends at 10000 ms.
     */
    @Test fun tmPlayerEndsAtNextLine() = assertEquals(
        listOf(Triple(1000L, 5000L, "Hello\nworld"), Triple(5000L, 10000L, "Second")),
        cues("00:00:01:Hello|world\n00:00:05:Second\n", "film.txt"),
    )

    @Test fun utf16WithBomIsRead() {
        // FF FE marks UTF-16LE, so the umlaut and the sharp s must survive decoding.
        val bytes = byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + "[10][40]Grüße".toByteArray(Charsets.UTF_16LE)
        assertEquals("Grüße", cues(SubtitleImport.read(bytes.inputStream()), "a.mpl").single().third)
    }

    @Test fun refusals() {
        // An ASS file is refused with a message that points to the native renderer.
        val native = assertThrows(IllegalStateException::class.java) { cues("[Script Info]\n", "film.ass") }
        assertTrue(native.message!!.contains("native renderer"))
        // MicroDVD without a frame-rate line is refused, since frames cannot become times.
        assertThrows(IllegalStateException::class.java) { cues("{10}{40}Hello\n", "film.sub") }
        // A malformed end time, a minute field of 61 and cues going back in time are refused as
        // bad arguments.
        assertThrows(IllegalArgumentException::class.java) { cues("1\n00:00:01,000 --> soon\nHi\n", "a.srt") }
        assertThrows(IllegalArgumentException::class.java) { cues("1\n00:00:01,000 --> 00:61:00,000\nHi\n", "a.srt") }
        assertThrows(IllegalArgumentException::class.java) { cues("00:00:05:Late\n00:00:01:Early\n", "a.txt") }
        // Text with no cues is refused; a VTT header with no cues throws IllegalArgumentException
        // instead.
        assertThrows(IllegalStateException::class.java) { cues("hello\n", "a.mpl") }
        assertThrows(IllegalArgumentException::class.java) { cues("WEBVTT\n", "a.vtt") }
        // One byte over MAX_BYTES is refused by read before any parsing.
        assertThrows(IllegalArgumentException::class.java) { SubtitleImport.read(ByteArray(SubtitleImport.MAX_BYTES + 1).inputStream()) }
    }
}
