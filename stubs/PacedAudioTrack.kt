/*
 * Stands in for the device's audio output clock. Robolectric's ShadowAudioTrack reports every frame
 * as played the moment it is written, so ExoPlayer runs a whole file through at once and its
 * position jumps to the end. This shadow plays the written frames at the track's sample rate on
 * Robolectric's clock instead (the clock moves with the main looper, e.g. the start's `wait MS`),
 * stops advancing while paused and never runs ahead of what was written. Use it with
 * @Config(shadows = [PacedAudioTrack::class]).
 */
package com.fenbenix.mediaplayer.stubs

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @field:RealObject
    private lateinit var track: AudioTrack
    /** Frames played up to `since`; `since` is the clock time (ms) playing resumed, or -1 while paused. */
    private var base = 0L
    private var since = -1L

    private fun head(): Long {
        val written = super.getPlaybackHeadPosition().toLong()
        if (since < 0) return minOf(base, written)
        // Frames written late (the player's thread runs beside the clock) are caught up at once.
        return minOf(base + (SystemClock.uptimeMillis() - since) * track.sampleRate / 1000, written)
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = head().toInt()

    @Implementation
    override fun play() {
        super.play()
        if (since < 0) since = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() {
        base = head(); since = -1
    }

    @Implementation
    override fun flush() {
        super.flush()
        base = 0
        if (since >= 0) since = SystemClock.uptimeMillis()
    }
}
