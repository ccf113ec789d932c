/*
 * Stands in for the device's audio effects (android.media.audiofx): Equalizer, BassBoost and
 * Virtualizer. Robolectric's own shadows report no control of an effect and answer no band level
 * range, band level or centre frequency, so the app would find no effects. These report control,
 * answer a five-band equalizer (-15..15 dB) and bass boost / virtualizer strength support, and keep
 * every value the app sets (Robolectric's ShadowAudioEffect stores set parameters).
 */
package com.fenbenix.mediaplayer.stubs

import android.media.audiofx.AudioEffect
import android.media.audiofx.Equalizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioEffect

/** BassBoost and Virtualizer: strength is supported (parameter 0) and starts at 0 (parameter 1). */
@Implements(AudioEffect::class)
open class AudioEffectsStandIn : ShadowAudioEffect() {
    @Implementation protected fun native_hasControl() = true

    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> =
        answer(parameter.duplicate().order(ByteOrder.nativeOrder()))

    protected open fun answer(p: ByteBuffer): Optional<ByteBuffer> = when (p.getInt(0)) {
        0 -> value(4) { putInt(1) }
        1 -> value(2) { putShort(0) }
        else -> Optional.empty()
    }

    protected fun value(size: Int, put: ByteBuffer.() -> Unit): Optional<ByteBuffer> =
        Optional.of(ByteBuffer.allocate(size).order(ByteOrder.nativeOrder()).apply(put).flip() as ByteBuffer)
}

/** Equalizer: five bands (centre frequencies in milliHertz), levels -1500..1500 mB starting at 0, no presets. */
@Implements(Equalizer::class)
class EqualizerStandIn : AudioEffectsStandIn() {
    override fun answer(p: ByteBuffer): Optional<ByteBuffer> = when (p.getInt(0)) {
        0 -> value(2) { putShort(5) }
        1 -> value(4) { putShort(-1500); putShort(1500) }
        2, 7 -> value(2) { putShort(0) }
        3 -> value(4) { putInt(intArrayOf(60_000, 230_000, 910_000, 3_600_000, 14_000_000)[p.getInt(4)]) }
        else -> Optional.empty()
    }
}
