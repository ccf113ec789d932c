/*
 * Binds an equalizer, bass boost and virtualizer to one audio session, loads stored settings into
 * them, reports their state as a Bundle and applies checked changes that are then written back to
 * settings. attach must run first, because state and apply only work with whatever effects it left
 * set. release clears all three and resets the session, so the next attach with any positive id
 * builds the effects again.
 */
package com.fenbenix.mediaplayer.playback

import android.media.audiofx.AudioEffect
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import android.os.Bundle
import com.fenbenix.mediaplayer.data.Settings

class AudioEffects(private val settings: Settings) {
    private var eq: Equalizer? = null
    private var bass: BassBoost? = null
    private var virtualizer: Virtualizer? = null
    private var sessionId = 0

    fun attach(id: Int) {
        // Non-positive ids are ignored, and attaching the current session again keeps the existing
        // effects; a new id releases the old effects first.
        if (id <= 0 || id == sessionId) return
        release()
        sessionId = id
        // Effects without control (or strength support) are released right away and left unset.
        eq = try {
            Equalizer(0, id).let { if (it.hasControl()) it else { it.release(); null } }
        } catch (e: RuntimeException) { null }
        bass = try {
            BassBoost(0, id).let { if (it.hasControl() && it.strengthSupported) it else { it.release(); null } }
        } catch (e: RuntimeException) { null }
        virtualizer = try {
            Virtualizer(0, id).let { if (it.hasControl() && it.strengthSupported) it else { it.release(); null } }
        } catch (e: RuntimeException) { null }
        try {
            eq?.let {
                // Stored levels are a comma list and unparsable entries are dropped, so "300,x,0"
                // on a 3-band equalizer yields two values, fails the size test and leaves the
                // device levels untouched.
                val saved = settings.eqLevels.split(",").mapNotNull(String::toIntOrNull)
                val range = it.bandLevelRange
                // Each stored level is clamped into the device range rather than rejected.
                if (saved.size == it.numberOfBands.toInt()) saved.forEachIndexed { i, v -> it.setBandLevel(i.toShort(), v.coerceIn(range[0].toInt(), range[1].toInt()).toShort()) }
                it.enabled = settings.eqEnabled
            }
            bass?.apply { setStrength(settings.bass.toShort()); enabled = settings.bass > 0 }
            virtualizer?.apply { setStrength(settings.virtualizer.toShort()); enabled = settings.virtualizer > 0 }
        } catch (e: RuntimeException) {
            // A failure while restoring drops every effect and resets sessionId to 0, so a later
            // attach with the same id tries again.
            release()
        }
    }

    fun state(): Bundle = Bundle().apply {
        val e = eq
        // The band count is capped at 32 for the arrays below and is 0 when no equalizer exists,
        // so e!! is never reached without one.
        val bands = e?.numberOfBands?.toInt()?.coerceIn(0, 32) ?: 0
        putBoolean("eq", e != null)
        putBoolean("enabled", e?.enabled == true)
        // getCenterFreq reports milliHertz, so dividing by 1000 gives Hz, e.g. 60000 becomes 60.
        putIntArray("frequencies", IntArray(bands) { i -> e!!.getCenterFreq(i.toShort()) / 1000 })
        putIntArray("levels", IntArray(bands) { i -> e!!.getBandLevel(i.toShort()).toInt() })
        // Without an equalizer, min and max fall back to -1500 and 1500.
        putInt("min", e?.bandLevelRange?.get(0)?.toInt() ?: -1500)
        putInt("max", e?.bandLevelRange?.get(1)?.toInt() ?: 1500)
        putBoolean("bass", bass != null)
        // Strengths come from settings, not from reading the effects.
        putInt("bassStrength", settings.bass)
        putBoolean("virtualizer", virtualizer != null)
        putInt("virtualizerStrength", settings.virtualizer)
    }

    fun apply(args: Bundle) {
        val enabled = args.getBoolean("enabled")
        val levels = args.getIntArray("levels") ?: IntArray(0)
        val bass = args.getInt("bassStrength")
        val virtualizer = args.getInt("virtualizerStrength")
        // Strengths must lie in 0..1000, and an effect that is absent only accepts 0; these checks
        // throw before any effect changes.
        require(bass in 0..1000 && virtualizer in 0..1000)
        val e = eq
        require(this.bass != null || bass == 0)
        require(this.virtualizer != null || virtualizer == 0)
        if (e != null) {
            val range = e.bandLevelRange
            // Unlike attach, levels are not clamped: the count must equal the band count and every
            // value must already be inside the device range.
            require(levels.size == e.numberOfBands.toInt() && levels.all { it in range[0].toInt()..range[1].toInt() })
            levels.forEachIndexed { i, v -> e.setBandLevel(i.toShort(), v.toShort()) }
            check(e.setEnabled(enabled) == AudioEffect.SUCCESS)
        } else {
            // With no equalizer the caller must send it disabled with no levels.
            require(!enabled && levels.isEmpty())
        }
        val b = this.bass
        if (b != null) {
            b.setStrength(bass.toShort())
            check(b.setEnabled(bass > 0) == AudioEffect.SUCCESS)
        } else require(bass == 0)
        val v = this.virtualizer
        if (v != null) {
            v.setStrength(virtualizer.toShort())
            check(v.setEnabled(virtualizer > 0) == AudioEffect.SUCCESS)
        } else require(virtualizer == 0)
        // Settings are written only after every require and check above has passed, so a thrown
        // exception leaves the stored values unchanged.
        settings.eqEnabled = enabled
        // Joined in the comma format that attach parses; empty when there is no equalizer.
        settings.eqLevels = levels.joinToString(",")
        settings.bass = bass
        settings.virtualizer = virtualizer
    }

    fun release() { eq?.release(); bass?.release(); virtualizer?.release(); eq = null; bass = null; virtualizer = null; sessionId = 0 }
}
