// The host's device, as far as the player needs it: Robolectric's device has no media decoders and
// no headphones. This registers one decoder for H.264 video and one for AAC audio, each of which
// copies its input to its output (nothing is decoded for real), and plugs in wired headphones.
// Used by the start (AppStart) and by the tests' host; Robolectric clears both before each test.
package onboard.start

import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object Device {
    private const val BUFFER_SIZE = 1 shl 20

    fun decoders() {
        for (mime in listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC)) {
            val name = "onboard.decoder." + mime.substringAfter('/')
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
                .setIsEncoder(false)
            // a video codec is refused without its colour formats
            if (mime.startsWith("video/")) capabilities.setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name).setIsEncoder(false).setCapabilities(capabilities.build()).build())
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE) { input, output -> output.put(input) })
        }
    }

    /** Wired headphones in or out: the audio outputs, and the sticky plug broadcast that a receiver gets when it registers. */
    fun headphones(plugged: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(
            if (plugged) listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()) else emptyList())
        // Only the state extra is sent; Android's plug broadcast also carries name and microphone.
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", if (plugged) 1 else 0))
    }
}
