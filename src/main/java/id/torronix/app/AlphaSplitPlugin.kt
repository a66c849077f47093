/*
 * Connects a Flutter method channel to ExoPlayer instances whose decoded video is drawn by
 * AlphaSplitRenderer into Flutter textures. A create call builds a muted player for a local file
 * and points it at a 1x1 placeholder surface. It then waits for a nonzero video size from
 * onVideoSizeChanged or STATE_READY; whichever arrives first creates a texture half the decoded
 * height and initializes the renderer. The create call is answered with the player and texture
 * ids. Each player's resources live in one PlayerEntry keyed by an increasing id, which the other
 * channel methods look up, and AtomicBoolean guards plus a 20 second timeout limit each create to
 * one reply.
 */
package id.torronix.app

import android.content.Context
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.view.TextureRegistry
import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Native Android implementation of the `id.torronix.app/alpha_split_gl`
 * MethodChannel.
 *
 * Each `create` owns one ExoPlayer + one AlphaSplitRenderer + one Flutter
 * texture. The local video file is prepared with ExoPlayer and GL output
 * is initialized once the decoded video size is known.
 */
class AlphaSplitPlugin : FlutterPlugin, MethodCallHandler {

    companion object {
        /**
         * Callers must use exactly this name to reach the handler registered in
         * onAttachedToEngine.
         */
        const val CHANNEL = "id.torronix.app/alpha_split_gl"
        private const val TAG = "AlphaSplitPlugin"
    }

    /**
     * These three are set in onAttachedToEngine; touching them before attachment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    private lateinit var textureRegistry: TextureRegistry
    private lateinit var appContext: Context
    /**
     * Ids start at 1 and only grow, so an id is never reused within one attachment.
     */
    private var nextId = 1
    /**
     * Replies, surface swaps and the create timeout are all posted through this main-thread
     * handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * An entry is stored as soon as create starts, before GL setup finishes, and is removed by
     * dispose, by safeError, or by clear on detach.
     */
    private val players = LinkedHashMap<Int, PlayerEntry>()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
        textureRegistry = binding.textureRegistry
        appContext = binding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The handler is unhooked first so no new call can reach a player while the map is being
        // torn down.
        channel.setMethodCallHandler(null)
        // Release all live players.
        players.values.toList().forEach { entry ->
            entry.timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
            // Each release is caught separately so one failure does not stop the remaining players
            // from being released.
            try { entry.release() } catch (e: Exception) {
                Log.e(TAG, "Failed to release player ${entry.id}", e)
            }
        }
        players.clear()
    }

    /**
     * Each branch that finds its player replies exactly once; an unknown id or missing argument is
     * answered inside withPlayer instead.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        try {
            when (call.method) {
                "create" -> handleCreate(call, result)
                "play" -> withPlayer(call, result) { entry ->
                    entry.player.play(); result.success(null)
                }
                "pause" -> withPlayer(call, result) { entry ->
                    entry.player.pause(); result.success(null)
                }
                "setLooping" -> withPlayer(call, result) { entry ->
                    val on = call.argument<Boolean>("v") == true
                    // A missing or non-true "v" turns looping off.
                    entry.player.repeatMode =
                        if (on) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
                    result.success(null)
                }
                "setVolume" -> withPlayer(call, result) { entry ->
                    val v = call.argument<Number>("v")?.toFloat() ?: 1.0f
                    // For example, 1.5 becomes 1.0, -0.2 becomes 0.0, and a missing value becomes
                    // 1.0.
                    entry.player.volume = v.coerceIn(0f, 1f)
                    result.success(null)
                }
                "dispose" -> withPlayer(call, result) { entry ->
                    entry.timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                    // A second dispose for the same id gets NOT_FOUND, because the entry is
                    // removed here after release.
                    entry.release()
                    players.remove(entry.id)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (e: LinkageError) {
            // LinkageError is an Error, not an Exception, so it needs its own catch to be reported
            // instead of crashing the call.
            Log.e(TAG, "Native media linkage failure in ${call.method}", e)
            result.error(
                "SDK_UNAVAILABLE",
                e.message ?: "Media native library unavailable",
                null,
            )
        } catch (e: Exception) {
            Log.e(TAG, "Alpha player method failed: ${call.method}", e)
            result.error("NATIVE_ERROR", e.message ?: "Alpha player operation failed", null)
        }
    }

    // ---------------------------------------------------------------------

    private fun handleCreate(call: MethodCall, result: Result) {
        val path = call.argument<String>("path")
        if (path == null) {
            result.error("ARG", "missing 'path'", null)
            return
        }

        // The id is taken before the file check, so a create that fails still uses up an id.
        val id = nextId++

        // Local Asset safety check
        val localFile = File(path)
        if (!localFile.exists()) {
            result.error("NOT_FOUND", "File does not exist at path: $path", null)
            return
        }

        val player = ExoPlayer.Builder(appContext).build()
        // Players start muted; only setVolume raises the volume.
        player.volume = 0f
        // Direct local URI reference
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(localFile)))

        val entry = PlayerEntry(id, player, cacheFile = null)
        players[id] = entry

        // The throwaway 1x1 surface gives the decoder an output, so it can report a video size
        // before any GL surface exists.
        val temp = SurfaceTexture(0)
        temp.setDefaultBufferSize(1, 1)
        val tempSurface = Surface(temp)
        player.setVideoSurface(tempSurface)
        entry.tempSurfaceTexture = temp
        entry.tempSurface = tempSurface

        // done lets only one size callback start GL setup, while errored guards the single reply
        // to result for both success and failure.
        val done = AtomicBoolean(false)
        val errored = AtomicBoolean(false)

        entry.playerListener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                Log.d(TAG, "onVideoSizeChanged: ${videoSize.width}x${videoSize.height}")
                // The size can arrive through either callback, and tryGlPipeline ignores whichever
                // comes second.
                tryGlPipeline(done, player, entry, this@AlphaSplitPlugin, id, errored, result, videoSize.width, videoSize.height)
            }

            override fun onPlaybackStateChanged(state: Int) {
                Log.d(TAG, "onPlaybackStateChanged: $state")
                if (state == Player.STATE_READY) {
                    val vSize = player.videoSize
                    tryGlPipeline(done, player, entry, this@AlphaSplitPlugin, id, errored, result, vSize.width, vSize.height)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "ExoPlayer error", error)
                // A player error is only seen while the listener is attached; tryGlPipeline
                // removes it once setup begins.
                safeError(errored, this@AlphaSplitPlugin, entry, result, id, "PLAYER", error.message ?: "ExoPlayer error")
            }
        }

        // Unless cancelled by setup or an error, this fires 20000 ms later on the main thread and
        // fails the create.
        entry.timeoutRunnable = Runnable {
            safeError(errored, this@AlphaSplitPlugin, entry, result, id, "TIMEOUT", "no video size within 20 s")
        }.also { mainHandler.postDelayed(it, 20_000L) }

        // The listener is added before prepare so no size or state event can be missed, and
        // playWhenReady makes decoding start without a play call.
        player.addListener(entry.playerListener)
        player.prepare()
        player.playWhenReady = true
    }

    /** Delivers a success result at most once and cancels the pending timeout. */
    private fun safeSuccess(done: AtomicBoolean, plugin: AlphaSplitPlugin, entry: PlayerEntry, result: Result, data: Map<String, Any?>) {
        if (!done.compareAndSet(false, true)) return
        plugin.cancelTimeout(entry, plugin)
        // The reply is posted to the main thread because the caller may be the renderer's callback
        // rather than the main thread.
        plugin.mainHandler.post { result.success(data) }
    }

    /** Delivers an error result at most once, then releases and forgets the player. */
    private fun safeError(errored: AtomicBoolean, plugin: AlphaSplitPlugin, entry: PlayerEntry, result: Result, id: Int, code: String, message: String) {
        if (!errored.compareAndSet(false, true)) return
        plugin.cancelTimeout(entry, plugin)
        // The reply, the release and the map removal all run together on the main thread, so later
        // calls for this id get NOT_FOUND.
        plugin.mainHandler.post {
            result.error(code, message, null)
            entry.release()
            plugin.players.remove(id)
        }
    }

    private fun cancelTimeout(entry: PlayerEntry, plugin: AlphaSplitPlugin) {
        entry.timeoutRunnable?.let { plugin.mainHandler.removeCallbacks(it) }
    }

    /** Sets up the GL pipeline when the decoded video size is known.
     *  Safe to call from both onVideoSizeChanged and the STATE_READY
     *  fallback — only the first caller wins via the AtomicBoolean guard. */
    private fun tryGlPipeline(
        done: AtomicBoolean,
        player: ExoPlayer,
        entry: PlayerEntry,
        plugin: AlphaSplitPlugin,
        id: Int,
        errored: AtomicBoolean,
        result: Result,
        w: Int,
        h: Int,
    ) {
        // Sizes of 0 reported before the first frame is decoded are skipped, leaving the other
        // callback or the timeout to act.
        if (w <= 0 || h <= 0) return
        if (!done.compareAndSet(false, true)) return
        Log.d(TAG, "Video size ready: ${w}x${h}, setting up GL pipeline")
        cancelTimeout(entry, plugin)
        // Once setup has started, later player errors no longer reach this create result.
        try { player.removeListener(entry.playerListener) } catch (_: Exception) {}
        // The output is half the decoded height: a 1080x3840 frame gives a 1080x1920 texture, and
        // an odd height such as 1081 rounds down to 540.
        val displayH = h / 2
        try {
            val textureEntry = plugin.textureRegistry.createSurfaceTexture()
            val textureId = textureEntry.id()
            textureEntry.surfaceTexture().setDefaultBufferSize(w, displayH)
            val flutterSurface = Surface(textureEntry.surfaceTexture())
            entry.textureEntry = textureEntry
            entry.outputSurface = flutterSurface

            // init takes the output surface, its size, a ready callback and an error callback that
            // fails the create.
            entry.renderer.init(
                flutterSurface,
                w,
                displayH,
                {
                    // The input texture keeps the full decoded size, and each new frame is drawn
                    // on the renderer's own GL handler thread.
                    val glSurfTex = entry.renderer.inputSurfaceTexture!!
                    glSurfTex.setDefaultBufferSize(w, h)
                    glSurfTex.setOnFrameAvailableListener(
                        { _ -> entry.renderer.drawFrame() },
                        entry.renderer.glHandler(),
                    )
                    // The switch to the renderer's input runs on the main thread, and the
                    // placeholder surface is freed only after the player has moved off it.
                    plugin.mainHandler.post {
                        player.setVideoSurface(entry.renderer.inputSurface)
                        entry.releaseTempSurface()
                    }
                    // errored is passed as the guard here, so success and every error path share
                    // one flag, and only the first of them replies.
                    safeSuccess(errored, plugin, entry, result, mapOf(
                        "id" to id,
                        "textureId" to textureId,
                        "width" to w.toDouble(),
                        "height" to displayH.toDouble(),
                    ))
                },
                { msg -> safeError(errored, plugin, entry, result, id, "GL", msg) },
            )
        } catch (e: Exception) {
            // A failure while creating the texture or starting the renderer is reported once, and
            // the entry is released.
            safeError(errored, plugin, entry, result, id, "SETUP", e.message ?: "texture/registry error")
        }
    }

    /**
     * The block runs only for a known player; otherwise this sends the ARG or NOT_FOUND reply
     * itself.
     */
    private inline fun withPlayer(call: MethodCall, result: Result, block: (PlayerEntry) -> Unit) {
        val id = call.argument<Int>("id")
        if (id == null) { result.error("ARG", "missing 'id'", null); return }
        val entry = players[id]
        if (entry == null) { result.error("NOT_FOUND", "player $id", null); return }
        block(entry)
    }

    /** All mutable state for one player, owned together so disposal is
     *  single-path and a second dispose can never touch a freed renderer. */
    internal class PlayerEntry(
        val id: Int,
        val player: ExoPlayer,
        val cacheFile: File? = null,
    ) {
        val renderer = AlphaSplitRenderer()
        var textureEntry: TextureRegistry.SurfaceTextureEntry? = null
        var outputSurface: Surface? = null
        lateinit var playerListener: Player.Listener
        var tempSurfaceTexture: SurfaceTexture? = null
        var tempSurface: Surface? = null
        /**
         * This flag makes release run once, even when it is called from dispose, safeError and
         * detach.
         */
        private val released = AtomicBoolean(false)
        var timeoutRunnable: Runnable? = null

        /**
         * This is safe to call more than once, since each field is cleared after it is released.
         */
        fun releaseTempSurface() {
            tempSurface?.release()
            tempSurface = null
            tempSurfaceTexture?.release()
            tempSurfaceTexture = null
        }

        fun release() {
            if (!released.compareAndSet(false, true)) return
            releaseTempSurface()
            // The player is released before the renderer and the output surface it feeds.
            player.release()
            renderer.release()
            outputSurface?.release()
            outputSurface = null
            textureEntry?.release()
            cacheFile?.delete()
        }
    }
}
