/*
 * Plays the Flutter engine's part without an engine: main passes the file path through a system
 * property to a JUnit run under Robolectric. run registers a pass-through H.264 decoder, attaches
 * the plug-in to a messenger and sends create. Only an answer that is a map holding an id leads on
 * to the other calls, each carrying that id. send waits for each reply before returning, so the
 * calls reach the plug-in one after another.
 */
package id.torronix.app

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Does the Flutter engine's part on Robolectric: attaches the plug-in, sends create for the H.264
 * MP4 given on the command line, then play, setVolume, setLooping, pause and dispose, printing each answer.
 */
@RunWith(RobolectricTestRunner::class)
class AlphaSplitExample {
    @Test
    fun run() {
        // The device's H.264 decoder (Robolectric has none): a pass-through codec.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("example.decoder.avc")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "video/avc") })
                .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                    profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel62 }))
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
        // CodecConfig takes the input and output buffer sizes, here one million bytes each, and a
        // function that copies each input buffer to its output unchanged.
        ShadowMediaCodec.addDecoder("example.decoder.avc", ShadowMediaCodec.CodecConfig(1_000_000, 1_000_000) { i, o -> o.put(i) })
        val messenger = BinaryMessenger()
        AlphaSplitPlugin().onAttachedToEngine(
            FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger, TextureRegistry()))
        val created = send(messenger, "create", mapOf("path" to System.getProperty("example.args")))
        // An error, not-implemented or non-map answer leaves nothing to use as id, so run stops
        // without sending the rest.
        val id = (created as? Map<*, *>)?.get("id") ?: return
        send(messenger, "play", mapOf("id" to id))
        // Both setVolume and setLooping take their value under the key v.
        send(messenger, "setVolume", mapOf("id" to id, "v" to 0.5))
        send(messenger, "setLooping", mapOf("id" to id, "v" to true))
        send(messenger, "pause", mapOf("id" to id))
        send(messenger, "dispose", mapOf("id" to id))
    }

    /**
     * Returns the success value, or null after an error, not-implemented or timeout; each result
     * callback sets done so the wait below can end.
     */
    private fun send(messenger: BinaryMessenger, method: String, args: Map<String, Any?>): Any? {
        var answer: Any? = null
        var done = false
        messenger.send(AlphaSplitPlugin.CHANNEL, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result; done = true; println("$method -> $result") }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                done = true; println("$method -> error $errorCode: $errorMessage")
            }
            override fun notImplemented() { done = true; println("$method -> not implemented") }
        })
        // The bound is 25 s of wall-clock time; each pass advances the main looper 10 ms of
        // simulated time and sleeps 2 ms, so replies posted from other threads get a chance to
        // arrive.
        val end = System.currentTimeMillis() + 25_000
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        return answer
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("example.args", args.firstOrNull() ?: "")
            JUnitCore.main(AlphaSplitExample::class.java.name)
        }
    }
}
