/*
 * Stands in for the device's media decoders (MediaCodec), which Robolectric lacks. Media3's own
 * Robolectric utilities (media3-test-utils-robolectric, ShadowMediaCodecConfig) are not served by
 * the registry reachable here, so this does what they do: it registers one pass-through decoder per
 * common compressed format with Robolectric's ShadowMediaCodecList and ShadowMediaCodec, so that
 * ExoPlayer selects, configures and feeds a codec and plays the stream to its end. PCM audio (WAV)
 * needs none of this: ExoPlayer hands it to the AudioTrack directly.
 */
package com.fenbenix.mediaplayer.stubs

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object MediaCodecs {
    private val mimeTypes = listOf(
        "video/avc", "video/hevc", "video/mp4v-es", "video/3gpp", "video/x-vnd.on2.vp8", "video/x-vnd.on2.vp9", "video/av01",
        "audio/mp4a-latm", "audio/mpeg", "audio/opus", "audio/vorbis", "audio/flac", "audio/3gpp", "audio/amr-wb", "audio/raw",
    )

    /** Registers the decoders; call before the player is built (Robolectric clears them after each test). */
    fun install() {
        for (mime in mimeTypes) {
            val name = "stub.decoder." + mime.substringAfter('/')
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
            if (mime.startsWith("video/")) capabilities.setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build())
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(1_000_000, 1_000_000) { input, output -> output.put(input) })
        }
        // ExoPlayer caches the decoder lists it has looked up; drop what an earlier lookup found.
        MediaCodecUtil.clearDecoderInfoCache()
    }
}
