/*
 * Tests AlphaSplitPlugin's method channel under Robolectric. Calls are sent through the
 * BinaryMessenger on AlphaSplitPlugin.CHANNEL, and Answer records the success value, the error
 * code or notImplemented. setUp registers a pass-through H.264 decoder so ExoPlayer gets decoded
 * frames with sizes, then attaches the plugin with a binding whose texture registry keeps every
 * texture it creates. call keeps idling the main looper until the answer arrives. player reads the
 * plugin's private players map by reflection to inspect the ExoPlayer state.
 */
package id.torronix.app

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class AlphaSplitPluginTest {
    /** What the Dart side would get back for one call. */
    private class Answer : MethodChannel.Result {
        var value: Any? = null
        var code: String? = null
        var notImplemented = false
        var done = false
        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { code = errorCode; done = true }
        override fun notImplemented() { notImplemented = true; done = true }
    }

    private val messenger = BinaryMessenger()
    private val textures = ArrayList<TextureRegistry.SurfaceTextureEntry>()
    private val registry = object : TextureRegistry() {
        // Keeps every created entry so tests can compare texture ids and check release.
        override fun createSurfaceTexture() = super.createSurfaceTexture().also { textures.add(it) }
    }
    private val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger, registry)
    private val plugin = AlphaSplitPlugin()
    private val video = File(javaClass.getResource("/tiny_64x128.mp4")!!.toURI()).path

    @Before
    fun setUp() {
        // The device's H.264 decoder: a pass-through codec, so that decoded sizes arrive.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.decoder.avc")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "video/avc") })
                .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                    // Advertises High profile at level 6.2 so that the decoder claims support for
                    // the clip.
                    profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel62 }))
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
        // Input and output buffers of 100000 bytes, and each input buffer is copied to the output
        // unchanged.
        ShadowMediaCodec.addDecoder("test.decoder.avc", ShadowMediaCodec.CodecConfig(100_000, 100_000) { i, o -> o.put(i) })
        plugin.onAttachedToEngine(binding)
    }

    private fun call(method: String, args: Map<String, Any?>? = null): Answer {
        val answer = Answer()
        messenger.send(AlphaSplitPlugin.CHANNEL, MethodCall(method, args), answer)
        val end = System.currentTimeMillis() + 10_000
        // Idles in 10 ms steps with a short real sleep, which lets work on other threads advance,
        // for at most 10 s. The assertion below then names the call that got no answer.
        while (!answer.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        assertTrue("no answer to $method", answer.done)
        return answer
    }

    private fun player(id: Int): ExoPlayer {
        val players = AlphaSplitPlugin::class.java.getDeclaredField("players").apply { isAccessible = true }
        // The !! fails the test when no entry exists for the id. getPlayer is called reflectively
        // on the entry.
        val entry = (players.get(plugin) as Map<*, *>)[id]!!
        return entry.javaClass.getMethod("getPlayer").invoke(entry) as ExoPlayer
    }

    @Test
    fun createAnswersTextureThenControlsReachThePlayerAndDisposeReleases() {
        val created = call("create", mapOf("path" to video)).value as Map<*, *>
        val id = created["id"] as Int
        // The reported textureId is the id of the first texture the registry created.
        assertEquals(textures[0].id(), created["textureId"])
        // The clip's reported width and height are both 64.0.
        assertEquals(64.0, created["width"])
        assertEquals(64.0, created["height"])
        val player = player(id)

        call("pause", mapOf("id" to id))
        assertFalse(player.playWhenReady)
        call("play", mapOf("id" to id))
        assertTrue(player.playWhenReady)
        call("setLooping", mapOf("id" to id, "v" to true))
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)
        // The volume is clamped to 0..1: 3.5 gives 1 and -1 gives 0. A missing v then sets it back
        // to 1.
        call("setVolume", mapOf("id" to id, "v" to 3.5))
        assertEquals(1f, player.volume)
        call("setVolume", mapOf("id" to id, "v" to -1))
        assertEquals(0f, player.volume)
        call("setVolume", mapOf("id" to id))
        assertEquals(1f, player.volume)

        // Dispose releases the texture and forgets the id, so a later call on it answers
        // NOT_FOUND.
        call("dispose", mapOf("id" to id))
        assertTrue(textures[0].isReleased)
        assertEquals("NOT_FOUND", call("play", mapOf("id" to id)).code)
    }

    @Test
    fun badCallsAnswerTheirErrors() {
        // A missing argument answers ARG, while a file or id that does not exist answers
        // NOT_FOUND. An unknown method like seek answers notImplemented.
        assertEquals("ARG", call("create", mapOf()).code)
        assertEquals("NOT_FOUND", call("create", mapOf("path" to "/no/such.mp4")).code)
        assertEquals("ARG", call("play", mapOf()).code)
        assertEquals("NOT_FOUND", call("pause", mapOf("id" to 99)).code)
        assertTrue(call("seek", mapOf("id" to 1)).notImplemented)
    }

    @Test
    fun detachReleasesEveryLivePlayer() {
        call("create", mapOf("path" to video))
        call("create", mapOf("path" to video))
        // Detaching releases both players' textures. Afterwards a call answers notImplemented
        // rather than NOT_FOUND.
        plugin.onDetachedFromEngine(binding)
        assertEquals(2, textures.size)
        assertTrue(textures.all { it.isReleased })
        assertTrue(call("play", mapOf("id" to 1)).notImplemented)
    }
}
