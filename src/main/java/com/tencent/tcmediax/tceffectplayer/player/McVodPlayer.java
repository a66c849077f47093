/*
 * Plays an MP4 effect animation through one of two paths: a hardware decoder paired with an audio
 * player, or a VOD player reached through reflection. It also drives a render pipeline that
 * composes the decoded frames onto a SurfaceTexture. A start request records the URL and stops the
 * old decoders. Unless the video mode is NONE, it then parses the animation config on a background
 * thread, and that thread posts the actual play task to the main-looper handler. Decoder and VOD
 * callbacks are turned into listener events, mostly on the main thread. A decode error switches
 * the instance into VOD mode when that SDK is available. In hardware-decoder mode, a
 * self-rescheduling REFRESH_MSG loop on the same handler reports progress.
 */
package com.tencent.tcmediax.tceffectplayer.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;

import com.tencent.tcmediax.impl.TCMediaXBase.BeautyController;
import com.tencent.tcmediax.tceffectplayer.api.ITCEffectAudioFrameDataListener;
import com.tencent.tcmediax.tceffectplayer.api.ITCEffectPlayListener;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectAnimView;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectConfig;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectPlayerConstant;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo;
import com.tencent.tcmediax.tceffectplayer.api.mix.IFetchResource;
import com.tencent.tcmediax.tceffectplayer.api.plugin.OnResourceClickListener;
import com.tencent.tcmediax.tceffectplayer.assistor.PlayerAssistor;
import com.tencent.tcmediax.tceffectplayer.assistor.PlayerAssistorUtil;
import com.tencent.tcmediax.tceffectplayer.common.ThrowableLogger;
import com.tencent.tcmediax.tceffectplayer.decoder.AudioPlayer;
import com.tencent.tcmediax.tceffectplayer.decoder.BaseDecoder;
import com.tencent.tcmediax.tceffectplayer.decoder.DecoderListener;
import com.tencent.tcmediax.tceffectplayer.decoder.HardwareDecoder;
import com.tencent.tcmediax.tceffectplayer.logging.LogHelper;
import com.tencent.tcmediax.tceffectplayer.manager.AnimPluginManager;
import com.tencent.tcmediax.tceffectplayer.player2.PlayTask;
import com.tencent.tcmediax.tceffectplayer.player2.PlayerUtils;
import com.tencent.tcmediax.tceffectplayer.player2.PlayerUtils.AnimInfoBundles;
import com.tencent.tcmediax.tceffectplayer.player2.PlayerUtils.EventBundles;
import com.tencent.tcmediax.tceffectplayer.plugin.IAlphaAnimPlugin;
import com.tencent.tcmediax.tceffectplayer.render.AnimJsonParser;
import com.tencent.tcmediax.tceffectplayer.render.BoxParser;
import com.tencent.tcmediax.tceffectplayer.source.FileContainer;
import com.tencent.tcmediax.tceffectplayer.util.TextBuilder;
import com.tencent.tcmediax.tceffectplayer.utils.Auth;
import com.tencent.tcmediax.tceffectplayer.view.FullMixRender;
import com.tencent.tcmediax.tceffectplayer.view.MixRender;
import com.tencent.tcmediax.tceffectplayer.view.MixRender.MixRenderListener;
import com.tencent.tcmediax.tceffectplayer.view.MixRender.RenderSizeTask;
import com.tencent.tcmediax.tceffectplayer.view.SplitMixRender;
import com.tencent.tcmediax.tceffectplayer.vodsdk.VodPlayerReflect;
import com.tencent.tcmediax.tceffectplayer.vodsdk.VodPlayerReflect.VodEventListener;
import com.tencent.tcmediax.utils.Log;

import java.io.FileNotFoundException;

public class McVodPlayer implements EffectPlayer, VodEventListener, MixRenderListener {


    private static final String TAG = "TCEffect.MC.VOD";
    /**
     * Message code for the progress loop; at most one such message is kept pending, because each
     * run removes queued copies before scheduling the next.
     */
    private static final int REFRESH_MSG = 1000;
    public final AnimPluginManager pluginManager = new AnimPluginManager(this);
    /**
     * Main-looper handler that runs the progress loop and every task posted from decoder, parse
     * and surface callbacks, so render-pipeline and listener work is serialised on one thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case REFRESH_MSG: {
                    int playDurationMs;
                    int playProgressMs;

                    // Hardware path: progress is the decoded frame index as a share of the parsed
                    // frame count, scaled by the decoder's duration. With frameCount 100,
                    // frameIndex 50 and duration 4000, progress is 50 / 100 * 4000 = 2000.
                    if (!isVodMode()) {
                        if (avDecoder != null) {
                            final long duration = getDurationMs();
                            final int frameIndex = avDecoder.frameIndex;
                            final int frameCount = videoInfo != null ? videoInfo.frameCount : 0;
                            // Caps the index at the frame count so progress never exceeds the
                            // duration, for example when the decoder runs past the last counted
                            // frame.
                            final int shownFrames = frameIndex >= frameCount ? frameCount : frameIndex;
                            // A zero frame count, which includes having no parsed config, reports
                            // 0 instead of dividing by zero.
                            playProgressMs = frameCount != 0 ? (int) ((float) shownFrames / frameCount * duration) : 0;
                        } else {
                            playProgressMs = 0;
                        }
                    } else {
                        // Reads the current playback time of the VOD player instance through reflection
                        float playbackTime;
                        VodPlayerReflect vp = vodPlayer;
                        try {
                            Object instance = vp.playerInstance;
                            if (instance == null) {
                                Log.e("TCEffect.VodReflect", "getCurrentPlaybackTime failed because no playerInstance");
                                playbackTime = 0.0F;
                            } else {
                                Object result = instance.getClass().getMethod("getCurrentPlaybackTime").invoke(vp.playerInstance);
                                if (result instanceof Float) {
                                    playbackTime = (Float) result;
                                } else {
                                    playbackTime = 0.0F;
                                }
                            }
                        } catch (Throwable e) {
                            ThrowableLogger.log(e, "getCurrentPlaybackTime: ", e, "TCEffect.VodReflect");
                            playbackTime = 0.0F;
                        }
                        // Any reflection failure or non-Float result has already fallen back to 0
                        // above, so this cast never fails.
                        playProgressMs = (int) playbackTime;
                    }
                    playDurationMs = getDurationMs();
                    // arg1 == 1 marks the final message queued by onDecodeStopped; arg2 there
                    // holds the value of getDurationMs, so progress and duration are
                    // reported equal.
                    if (msg.arg1 == 1) {
                        playProgressMs = msg.arg2;
                        playDurationMs = playProgressMs;
                    }
                    // Skips the event when both values are 0, which is the case before the decoder
                    // or player knows its duration.
                    if (playDurationMs != 0 || playProgressMs != 0) {
                        ITCEffectPlayListener listener = playListener;
                        if (listener != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("EVT_PLAY_DURATION_MS", playDurationMs);
                            bundle.putInt("EVT_PLAY_PROGRESS_MS", playProgressMs);
                            listener.onPlayEvent(McVodPlayer.this, 2005, bundle);
                        }
                    }
                    // The loop only continues while playing; once onDecodeStopped clears the
                    // flag, the final message runs without queuing another.
                    if (isPlaying()) {
                        handler.removeMessages(REFRESH_MSG);
                        int intervalMs = effectConfig != null ? effectConfig.getProgressCallbackIntervalMs() : 200;
                        // sendProgressMessage returns without scheduling when progress callbacks
                        // are off or in VOD mode, so this loop only runs on the hardware path.
                        sendProgressMessage(McVodPlayer.this, false, intervalMs);
                    }
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Stored rotation, mode, rate and mute values are copied into the VOD player created by the
     * decode-error fallback, so they must be kept even when only the hardware path is active.
     */
    public int renderRotation;
    public int renderMode;
    public FileContainer fileContainer;
    public float rate;
    public VodPlayerReflect vodPlayer;
    /**
     * Playing state for the hardware path only; isPlaying asks the VOD player instead whenever one
     * exists.
     */
    public boolean playing = false;
    public boolean muted = false;
    /**
     * Requested number of plays; a value of 0 or less means repeat without end on the VOD path.
     */
    public int loopCount = 1;
    /**
     * Plays still to come on the VOD path after the current one; onPlayEvent counts it down on
     * each loop-complete event.
     */
    public int remainLoopCount = 0;
    public boolean surfaceReady;
    public SurfaceTexture surfaceTexture;
    /**
     * Any mode other than NONE routes a start through config parsing and the render pipeline,
     * while NONE plays the file directly.
     */
    public TCEffectPlayerConstant.VideoMode videoMode = TCEffectPlayerConstant.VideoMode.VIDEO_MODE_SPLIT_HORIZONTAL;
    public AnimJsonParser videoInfo;
    public ITCEffectPlayListener playListener;
    public MixRender renderPipeline;
    public PlayerAssistor assistant;
    public BaseDecoder avDecoder;
    public AudioPlayer audioPlayer;
    public TCEffectAnimView animView;
    /**
     * Set when a start must wait for the surface; the surface callbacks consume it by calling
     * innerStartPlay.
     */
    public boolean startPending;
    public Context context;
    public TCEffectConfig effectConfig;
    /**
     * Most recent config-parse thread, kept so a newer start can cancel it and remove the play
     * task it posted.
     */
    public ParseConfigThread parseThread;
    public final BoxParser configParser;
    /**
     * Receives hardware-decoder callbacks, which may come from a decoder thread; anything touching
     * the render pipeline or the end/start listener events is posted to the main handler.
     */
    public final DecoderListener mcListener = new DecoderListener() {

        @Override
        public void onDecodeStopped() {
            // Queues the final progress message (duration reported as both values) with no delay
            // before onVideoEnd is posted. Both land on the same handler at the same time, so that
            // message runs before onVideoEnd removes pending refreshes.
            sendProgressMessage(McVodPlayer.this, true, 0);
            setPlaying(McVodPlayer.this, false);
            // Unless the config keeps the last frame, it is cleared from the surface when the
            // animation ends.
            if (!PlayerUtils.keepsLastFrame(effectConfig)) {
                final MixRender render = renderPipeline;
                if (render != null) {
                    render.clear();
                }
            }
            handler.post(this::onVideoEnd);
        }

        @Override
        public void onError(final int errorType, final String errorMsg) {
            Log.i(TAG, "MCListener onError errorType: " + errorType + ", errorMsg:" + errorMsg);
            // When the VOD SDK can be loaded, a hardware decode failure is retried by replaying
            // the same file through a new VOD player instead of reporting an error.
            if (VodPlayerReflect.isSdkAvailable()) {
                Log.i(TAG, "MCListener onError can retry, so retry with VOD with loopCount:" + loopCount);
                if (avDecoder != null) {
                    if (isProgressCallbackEnabled() && !isVodMode()) handler.removeMessages(REFRESH_MSG);
                    BaseDecoder decoder = avDecoder;
                    // The listener and surface are detached before stop so the stopped decoder
                    // reports no further callbacks and no longer holds the surface.
                    decoder.listener = null;
                    decoder.surface = null;
                    decoder.stop();
                    avDecoder = null;
                }
                if (audioPlayer != null) {
                    audioPlayer.stopRequested = true;
                    audioPlayer = null;
                }
                // Once assigned, vodPlayer makes isVodMode true, which disables the hardware
                // progress loop; nothing in this class clears it again.
                vodPlayer = new VodPlayerReflect(McVodPlayer.this.context);
                vodPlayer.setRequestAudioFocus(false);
                vodPlayer.enableHardwareDecode(false);
                vodPlayer.setConfig(null);
                vodPlayer.setRenderRotation(renderRotation);
                vodPlayer.setRenderMode(renderMode);
                vodPlayer.setMute(muted);
                vodPlayer.setRate(rate);
                // Builds the VOD player from the stored settings, with the same loop accounting as
                // setLoopCount. For example, loopCount 3 gives remainLoopCount 2 with looping on.
                vodPlayer.setLoop(loopCount != 1);
                remainLoopCount = loopCount > 0 ? loopCount - 1 : Integer.MAX_VALUE - 1;
                innerStartPlayForVod(fileContainer);
            } else {
                Log.i(TAG, "MCListener onError can NOT retry, so callback failed!");
                setPlaying(McVodPlayer.this, false);
                handler.post(() -> {
                    if (playListener != null) {
                        String message = "[TC_MCODEC+LITEAV_SDK] errorType: " + errorType + ", errorMsg:" + errorMsg;
                        playListener.onPlayEvent(McVodPlayer.this, -10011, EventBundles.ofMessage(message));
                    }
                });
            }
        }

        @Override
        public void onVideoSizeChanged(final int width, final int height) {
            // Without a video mode there is no config to adjust, so the raw decoded size is
            // reported as is.
            if (videoMode == TCEffectPlayerConstant.VideoMode.VIDEO_MODE_NONE) {
                final Bundle bundle = new Bundle();
                bundle.putInt("EVT_PARAM1", width);
                bundle.putInt("EVT_PARAM2", height);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (playListener != null) playListener.onPlayEvent(McVodPlayer.this, 200003, bundle);
                    }
                });
            } else {
                // If the parser accepts the new size, the config's dimensions are reported and the
                // updated config is pushed to the renderer before the renderer is resized.
                if (renderPipeline != null && configParser.updateVideoSize(width, height)) {
                    AnimJsonParser config = configParser.animParser;
                    if (playListener != null && config != null) {
                        final Bundle bundle = new Bundle();
                        bundle.putInt("EVT_PARAM1", config.width);
                        bundle.putInt("EVT_PARAM2", config.height);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (playListener != null) playListener.onPlayEvent(McVodPlayer.this, 200003, bundle);
                            }
                        });
                    }
                    renderPipeline.setAnimParser(config);
                }
                final MixRender render = renderPipeline;
                // The resize runs on the render pipeline's own handler, not the main one.
                if (render != null)
                    render.handler.post(new RenderSizeTask(render, width, height));
            }
        }

        // Runs on the main handler after decoding starts: it sends the anim-info event (duration
        // clamped to at least 0), then event 2003, then starts the progress loop.
        private void onVideoStart(ITCEffectPlayListener listener) {
            if (listener != null) {
                AnimJsonParser config = configParser.animParser;
                BaseDecoder decoder = avDecoder;

                // The anim-info event needs both a decoder and a parsed config; without either,
                // only 2003 is sent.
                if (decoder != null && config != null) {
                    TCEffectAnimInfo info = new TCEffectAnimInfo(1
                            , Math.max(0L, decoder.durationMs)
                            , config.width
                            , config.height
                            , config.frameRate
                            , pluginManager.plugin.getMixInfo()
                    );
                    Log.i(TAG, "[MC] MCListener onVideoStart callback animInfo : " + AnimInfoBundles.toJsonString(info));

                    listener.onPlayEvent(McVodPlayer.this, 200004, AnimInfoBundles.toBundle(info));
                }
                listener.onPlayEvent(McVodPlayer.this, 2003, null);
            }

            if (isProgressCallbackEnabled() && !isVodMode()) {
                handler.sendEmptyMessage(REFRESH_MSG);
            }
        }

        @Override
        public void onStart() {
            // Event 2013 is delivered directly on the decoder's callback thread, while the start
            // events follow later on the main thread.
            setPlaying(McVodPlayer.this, true);
            final ITCEffectPlayListener listener = playListener;
            if (listener != null) {
                listener.onPlayEvent(McVodPlayer.this, 2013, null);
            }
            handler.post(() -> onVideoStart(listener));
        }

        @Override
        public void onThreadReleased() {
            // The render pipeline is released on the main thread, where it is also created and
            // used.
            setPlaying(McVodPlayer.this, false);
            handler.post(() -> {
                if (renderPipeline != null) {
                    renderPipeline.clear();
                    renderPipeline.release();
                    renderPipeline = null;
                }
            });
        }

        // Runs on the main handler for each completed decoder loop: it tells the renderer about
        // the loop and restarts the progress loop.
        private void onRenderTick() {
            final MixRender render = renderPipeline;
            if (render != null)
                render.onLoopStart();
            if (isProgressCallbackEnabled() && !isVodMode()) {
                handler.sendEmptyMessage(REFRESH_MSG);
            }
        }

        @Override
        public void onLoopStart() {
            handler.post(this::onRenderTick);
        }

        // Sends event 2006 and stops pending refreshes; the final progress message queued by
        // onDecodeStopped has already run by then.
        private void onVideoEnd() {
            final ITCEffectPlayListener listener = playListener;
            if (listener != null) {
                listener.onPlayEvent(McVodPlayer.this, 2006, null);
            }
            if (isProgressCallbackEnabled() && !isVodMode()) {
                handler.removeMessages(REFRESH_MSG);
            }
        }
    };

    public McVodPlayer(Context context) {
        this.context = context;
        Log.d(TAG, TextBuilder.create("SdkVersion:").append(TCEffectAnimView.getSdkVersion()).toString());
        // The config parser is given this player and lives as long as it; parse threads reset and
        // reuse the same instance.
        configParser = new BoxParser(this);
    }

    /**
     * Static helpers that set a flag on the given instance and return the value that was set.
     */
    public static boolean setStartPending(McVodPlayer instance, boolean pending) {
        instance.startPending = pending;
        return pending;
    }

    public static boolean setPlaying(McVodPlayer instance, boolean playing) {
        instance.playing = playing;
        return playing;
    }

    @Override
    public void setRenderRotation(int rotation) {
        // Repeating the current value is ignored. On the hardware path the value is only stored
        // and is used if a VOD fallback player is created.
        if (this.renderRotation == rotation) {
            return;
        }
        this.renderRotation = rotation;
        VodPlayerReflect vp = vodPlayer;
        if (vp != null) {
            vp.setRenderRotation(rotation);
        } else {
            Log.w(TAG, "setRenderRotation for TC_MCODEC is NOT support now!");
        }
    }

    @Override
    public int getRenderTextureId() {
        final MixRender render = renderPipeline;
        if (render != null) {
            // Returns 0 when no render pipeline exists yet or it has been released.
            return render.getTextureId();
        }
        return 0;
    }

    @Override
    public void setRenderMode(int renderMode) {
        // Repeating the current mode is ignored; without a VOD player the mode is only stored for
        // a later fallback.
        if (this.renderMode == renderMode)
            return;
        this.renderMode = renderMode;
        VodPlayerReflect vp = vodPlayer;
        if (vp != null) {
            vp.setRenderMode(renderMode);
        } else {
            Log.w(TAG, "setRenderMode for TC_MCODEC is NOT support now!");
        }
    }

    @Override
    public void setRate(float rate) {
        // Stored even when the hardware path cannot apply it, so a fallback VOD player receives
        // it.
        this.rate = rate;
        VodPlayerReflect vp = vodPlayer;
        if (vp != null) {
            vp.setRate(rate);
        } else {
            Log.w(TAG, "setRate for TC_MCODEC is NOT support now!");
        }
    }

    @Override
    public String toString() {
        return TextBuilder.create("MC+VODPlayerImpl@").append(Integer.toHexString(hashCode())).toString();
    }

    @Override
    public void setConfig(TCEffectConfig config) {
        effectConfig = config;
    }

    @Override
    public void resume() {
        // In VOD mode the player tracks its own state, so the playing flag is left alone.
        if (vodPlayer != null) {
            vodPlayer.resume();
            return;
        } else {
            if (avDecoder != null) {
                avDecoder.resume();
                // Resuming the decoder restarts the progress loop, which stops rescheduling itself
                // while playback is paused.
                if (isProgressCallbackEnabled() && !isVodMode()) {
                    handler.sendEmptyMessage(REFRESH_MSG);
                }
            }
            if (audioPlayer != null) {
                audioPlayer.resume();
            }
        }
        playing = true;
    }

    /**
     * The total duration: the VOD player's getDuration or the hardware decoder's durationMs,
     * truncated to int, or 0 without a decoder.
     */
    public int getDurationMs() {
        int ms = 0;

        if (isVodMode()) {
            ms = (int) vodPlayer.getDuration();
        } else {
            if (avDecoder != null) {
                ms = (int) avDecoder.durationMs;
            }
        }
        return ms;
    }

    @Override
    public boolean isPlaying() {
        // VOD state comes from the player itself, because the playing flag is only kept up to date
        // by the hardware path.
        if (vodPlayer != null) {
            return vodPlayer.isPlaying();
        }
        return playing;
    }

    public final boolean isProgressCallbackEnabled() {
        return effectConfig != null && effectConfig.isEnableProgressCallback();
    }

    /**
     * VOD mode means only that a VOD player exists; it decides which path most methods take.
     */
    public final boolean isVodMode() {
        return vodPlayer != null;
    }

    @Override
    public void pause() {
        if (vodPlayer != null) {
            vodPlayer.pause();
            return;
        } else {
            // The hardware path pauses by setting flags on the decoders instead of stopping them.
            if (avDecoder != null) {
                avDecoder.paused = true;
            }
            if (audioPlayer != null) {
                audioPlayer.paused = true;
            }
        }
        playing = false;
    }

    @Override
    public void requestUpdateResource() {
        // Resource updates only matter when a plugin is installed, and need a render pipeline.
        if (pluginManager.isReady()) {
            final MixRender render = renderPipeline;
            if (render != null) {
                render.updateResource();
            }
        }
    }

    @Override
    public void seekTo(long position) {
        if (vodPlayer != null) {
            // The position is divided by 1000 before being passed to the VOD player; the hardware
            // path has no seek.
            vodPlayer.seek((float) position / 1000);
        } else {
            Log.w(TAG, "seek for TC_MCODEC is NOT support now!");
        }
    }

    @Override
    public void setMixFetchResourceHandler(IFetchResource handler) {
        final IAlphaAnimPlugin plugin = pluginManager.plugin;
        if (plugin != null) {
            plugin.setMixFetchResourceHandler(handler);
        }
    }

    @Override
    public void setMixOnResourceClickListener(OnResourceClickListener listener) {
        final IAlphaAnimPlugin plugin = pluginManager.plugin;
        if (plugin != null) {
            plugin.setMixOnResourceClickListener(listener);
        }
    }

    @Override
    public void stopPlay(boolean isClear) {
        // isClear also marks the surface as not ready and detaches it from the decoder, so a new
        // surface callback is needed before the next start.
        if (isClear) {
            surfaceReady = false;
        }
        startPending = false;
        if (vodPlayer != null) {
            Log.i(TAG, "stopPlay with VOD");
            // The VOD listener and surface are detached before stopping so no further events reach
            // this player.
            vodPlayer.setVodListener(null);
            vodPlayer.setSurface(null);
            vodPlayer.stopPlay(isClear);
        } else {
            Log.i(TAG, "stopPlay with MC");
            if (avDecoder != null) {
                // Detaching the listener first stops the decoder's complete, destroy or error
                // callbacks from acting on this player after the stop.
                avDecoder.listener = null;
                if (isClear) {
                    avDecoder.surface = null;
                }
                avDecoder.stop();
            }
            if (audioPlayer != null) {
                audioPlayer.stopRequested = true;
            }
        }
        if (renderPipeline != null) {
            renderPipeline.clear();
            renderPipeline.release();
            renderPipeline = null;
        }
        // A config still being parsed for the last start must not start playback after the stop.
        ParseConfigThread last = parseThread;
        if (last != null) {
            last.cancelled = true;
            if (last.runnableTask != null) last.runnableTask.cancelled = true;
        }

        if (assistant != null) {
            Log.i(TAG, "stopPlay destroy player assistor");
            PlayerAssistorUtil.destroy(assistant);
            assistant = null;
        }
        // The listener is dropped, so a caller must set it again before another play to receive
        // events.
        playListener = null;
        playing = false;
    }

    @Override
    public BoxParser getConfigParser() {
        return configParser;
    }

    @Override
    public void setMute(boolean muted) {
        this.muted = muted;

        VodPlayerReflect vp = vodPlayer;
        if (vp != null) {
            vp.setMute(muted);
        } else {
            // On the hardware path only the audio player carries mute; startPlayInternal copies
            // the stored value into each new one.
            AudioPlayer ad = audioPlayer;
            if (ad != null) {
                ad.muted = muted;
            }
        }
    }

    @Override
    public void setVolume(float volume) {
    }

    // Handed to the VOD player by VodPlayTask.
    public ITCEffectAudioFrameDataListener audioFrameListener;

    @Override
    public void setAudioFrameDataListener(ITCEffectAudioFrameDataListener listener) {
        audioFrameListener = listener;
    }

    @Override
    public void setPlayListener(ITCEffectPlayListener listener) {
        playListener = listener;

        VodPlayerReflect vp = vodPlayer;
        if (vp != null) {
            // Registers this player as the VOD listener so VOD events pass through onPlayEvent
            // before reaching the caller.
            vp.setVodListener(this);
        }
    }

    /**
     * Synchronized because it is called both from the parse thread and from main-thread surface
     * callbacks. It only posts the play task to the main handler and returns it so the task can be
     * cancelled later.
     */
    public final synchronized PlayTask innerStartPlay(FileContainer fileContainer, boolean useVOD) {
        LogHelper.log(new StringBuilder().append("innerStartPlay useVod :").append(useVOD).append(", fileContainer:"), fileContainer.path, TAG);
        if (useVOD) {
            return innerStartPlayForVod(fileContainer);
        } else {
            startPending = false;
            final McPlayTask task = new McPlayTask(this, fileContainer);
            handler.post(task);
            return task;
        }
    }

    /**
     * Clears startPending and posts a VOD play task; it is also the entry point for the
     * decode-error fallback.
     */
    public final synchronized PlayTask innerStartPlayForVod(FileContainer fileContainer) {
        LogHelper.log(TextBuilder.create("innerStartPlayForVOD fileContainer:"), fileContainer.path, TAG);
        startPending = false;
        VodPlayTask task = new VodPlayTask(this, fileContainer);
        handler.post(task);
        return task;
    }

    @Override
    public void setLoopCount(int count) {
        loopCount = count;
        // Reset first so the hardware path keeps 0; only the VOD path counts loops here. For
        // example, count 1 disables VOD looping with 0 remaining, while 0 gives Integer.MAX_VALUE
        // - 1 remaining.
        remainLoopCount = 0;
        if (vodPlayer != null) {
            vodPlayer.setLoop(count != 1);
            remainLoopCount = count > 0 ? count - 1 : Integer.MAX_VALUE - 1;
            Log.d(TAG, this + " setLoopCount for VOD loopCount:" + count + ", setVodLoop:" + (count != 1) + ", remainLoopCount:" + remainLoopCount);
        } else {
            Log.d(TAG, this + " setLoopCount for MC loopCount:" + count);
            if (avDecoder != null) {
                // The hardware decoders get the raw count and handle repeats themselves.
                avDecoder.setLoopCount(count);
            }
            if (audioPlayer != null) {
                audioPlayer.setLoopCount(count);
            }
        }
    }

    /**
     * Starts playback of a new file; the old decoders are told to stop first so two sets never
     * feed the same surface.
     */
    public final void startPlayInternal(FileContainer fileContainer) {
        if (avDecoder != null) {
            avDecoder.stop();
        }
        if (audioPlayer != null) {
            audioPlayer.stopRequested = true;
        }
        // The VOD player is reused only when the same URL is played again and a VOD player already
        // exists; otherwise a fresh decoder and audio player are created with the stored loop
        // count and mute.
        boolean useVOD = currentUrl.equals(lastUrl) && vodPlayer != null;
        Log.i(TAG, "startPlay useVOD: " + useVOD);

        if (!useVOD) {
            Log.i(TAG, "startPlay can not use VOD,so create AV Decoder");
            avDecoder = new HardwareDecoder();
            avDecoder.setLoopCount(loopCount);
            audioPlayer = new AudioPlayer();
            audioPlayer.setLoopCount(loopCount);
            audioPlayer.muted = muted;
        }

        // With no video mode, config parsing is skipped: parsed state is cleared and playback
        // starts straight away.
        if (videoMode == TCEffectPlayerConstant.VideoMode.VIDEO_MODE_NONE) {
            this.fileContainer = fileContainer;
            videoInfo = null;
            if (configParser != null) {
                configParser.reset();
            }
            innerStartPlay(fileContainer, useVOD);
        } else {
            Log.i(TAG, this + " startPlay start parse-config task cancel last: " + parseThread);

            // A previous parse is cancelled by flag, and any play task it already posted is marked
            // cancelled and removed from the handler, so an older file can never start after a
            // newer one.
            ParseConfigThread last = parseThread;
            if (last != null) {
                LogHelper.log(new StringBuilder().append(this).append(" cancel in [").append(last.getName()).append("] with: "), last.fileContainer, TAG);
                last.cancelled = true;
                if (last.runnableTask != null) {
                    LogHelper.log(new StringBuilder().append(this).append(" cancel runnable[").append(last.runnableTask.cancelled).append("] in [").append(last.getName()).append("] with: "), last.fileContainer, TAG);
                    PlayTask task = last.runnableTask;
                    task.cancelled = true;
                    handler.removeCallbacks(task);
                    last.runnableTask = null;
                }
            }

            parseThread = new ParseConfigThread(fileContainer);
            Log.i(TAG, this + " startPlay start parse-config task for " + fileContainer);
            Log.i(TAG, this + " startPlay start parse-config task in  " + parseThread);
            // The new thread parses off the main thread and starts playback itself when parsing
            // succeeds.
            parseThread.start();
        }
    }

    @Override
    public AnimPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public TCEffectAnimView getAnimView() {
        return animView;
    }

    @Override
    public void onSurfaceTextureDestroyed() {
        surfaceReady = false;

        // Stops playback, clears the listener and drops the surface.
        stopPlay(true);
        surfaceTexture = null;
        if (avDecoder != null) {
            HardwareDecoder d = (HardwareDecoder) avDecoder;
            // A running decoder is marked releasePending and stopped instead of being released at
            // once; an idle one is released directly.
            if (d.decoding) {
                d.releasePending = true;
                d.stop();
            } else {
                d.scheduleRelease();
            }
        }

        AudioPlayer ad = audioPlayer;
        if (ad != null) {
            if (ad.isRunning) {
                ad.releasePending = true;
                ad.stopRequested = true;
            } else {
                ad.release();
            }
        }
    }

    @Override
    public void setAvailableSurfaceTexture(SurfaceTexture surface, int width, int height) {
        // With a video mode, a new render pipeline is built whenever none exists or it is bound to
        // a different SurfaceTexture, and the old one is released first.
        if (videoMode != TCEffectPlayerConstant.VideoMode.VIDEO_MODE_NONE && (renderPipeline == null || renderPipeline.surfaceTexture != surface)) {
            if (renderPipeline != null) {
                renderPipeline.release();
            }
            // SplitMixRender is chosen only when a parsed config has a split and uses the
            // horizontal split mode; every other case, including no parsed config yet, gets
            // FullMixRender.
            if (videoInfo == null || !videoInfo.hasSplit || videoInfo.videoMode != TCEffectPlayerConstant.VideoMode.VIDEO_MODE_SPLIT_HORIZONTAL) {
                renderPipeline = new FullMixRender(surface, width, height, this);
            } else {
                renderPipeline = new SplitMixRender(surface, width, height, this);
            }
            renderPipeline.pluginManager = pluginManager;
            surfaceTexture = surface;
        } else {
            // In mode NONE, or when the pipeline already owns this surface, the surface counts as
            // ready and any start that was waiting for it is run now.
            surfaceReady = true;

            if (startPending) {
                boolean useVOD = currentUrl.equals(lastUrl) && vodPlayer != null;
                innerStartPlay(fileContainer, useVOD);
            }

            surfaceTexture = surface;
        }
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        final MixRender render = renderPipeline;
        if (render != null)
            render.onSurfaceSizeChanged(width, height);
    }

    @Override
    public void onRenderReady(Surface surface) {
        // Posted to the main handler so the deferred start runs on the same thread as the other
        // play tasks.
        handler.post(() -> {
            surfaceReady = true;

            if (startPending) {
                boolean useVOD = currentUrl.equals(lastUrl) && vodPlayer != null;
                innerStartPlay(fileContainer, useVOD);
            }
        });
    }

    @Override
    public void setVideoMode(TCEffectPlayerConstant.VideoMode mode) {
        videoMode = mode;
    }

    @Override
    public void setAnimView(TCEffectAnimView view) {
        this.animView = view;
    }

    @Override
    public void onPlayEvent(Object object, int event, Bundle bundle) {
        // Progress events (2005) arrive often, so they are not logged.
        if (event != 2005) {
            Log.i(TAG, "onPlayEvent event:" + event);
        }
        // 2009 carries the decoded video size; the config and renderer are adjusted just as in the
        // hardware decoder's size callback, here on the calling thread.
        if (event == 2009) {
            final int resultWidth = bundle.getInt("EVT_PARAM1", 0);
            final int resultHeight = bundle.getInt("EVT_PARAM2", 0);
            final MixRender render = renderPipeline;
            if (render != null && configParser.updateVideoSize(resultWidth, resultHeight)) {
                AnimJsonParser config = configParser.animParser;
                if (playListener != null && config != null) {
                    final Bundle rb = new Bundle();
                    rb.putInt("EVT_PARAM1", config.width);
                    rb.putInt("EVT_PARAM2", config.height);
                    playListener.onPlayEvent(this, 200003, rb);
                }
                renderPipeline.setAnimParser(config);

            }
            final MixRender r = renderPipeline;
            if (r != null)
                r.onVideoSizeChanged(resultWidth, resultHeight);
        } else if (event == 2006) {
            // Like onDecodeStopped, the last frame is cleared unless the config keeps it.
            if (!PlayerUtils.keepsLastFrame(effectConfig)) {
                MixRender r = renderPipeline;
                if (r != null) {
                    r.clear();
                }
            }
        } else if (event == 6001) {
            final MixRender render = renderPipeline;
            if (render != null) {
                render.onLoopStart();
            }
            Log.i(TAG, this + " [VOD] REPORT_INFO_ON_PLAY_EVT_LOOP_ONCE_COMPLETE " + loopCount + ", remainLoopCount:" + remainLoopCount);
            // Counts down the remaining plays and turns off VOD looping once none remain, so the
            // current play is the last. With loopCount 3: remaining 2, then 1 with looping still
            // on, then 0 and looping off.
            if (remainLoopCount > 0) {
                remainLoopCount--;
                vodPlayer.setLoop(remainLoopCount > 0);
            }
        } else if (2003 == event) {
            AnimJsonParser config = configParser.animParser;
            if (playListener != null && vodPlayer != null && config != null) {
                // Duration is vodPlayer.getDuration() multiplied by 1000, which differs from the
                // unscaled value used by getDurationMs.
                TCEffectAnimInfo info = new TCEffectAnimInfo(1
                        , (long) (vodPlayer.getDuration() * 1000.0F)
                        , config.width
                        , config.height
                        , config.frameRate
                        , pluginManager.plugin.getMixInfo()
                );
                Log.i(TAG, "onPlayEvent callback animInfo : " + AnimInfoBundles.toJsonString(info));

                playListener.onPlayEvent(this, 200004, AnimInfoBundles.toBundle(info));
            }
        }
        // Every VOD event, including those handled above, is then forwarded unchanged to the
        // caller's listener.
        ITCEffectPlayListener l = playListener;
        if (l != null) {
            l.onPlayEvent(this, event, bundle);
        }
    }

    /**
     * URL of the current start request; compared with lastUrl to decide whether an existing VOD
     * player can be reused.
     */
    public String currentUrl;
    public String lastUrl;

    @Override
    public TCEffectConfig.AnimType getAnimType() {
        return TCEffectConfig.AnimType.MP4;
    }

    @Override
    public int startPlay(String playUrl) {
        Log.i(TAG, "[startPlay], playUrl = " + playUrl);
        // Returns -10008 for a null or empty URL without changing any state.
        if (TextUtils.isEmpty(playUrl)) {
            return -10008;
        }

        int authState = Auth.state;
        // A failed license check is reported both as the return value and as a -10009 event posted
        // to the main handler.
        if (!BeautyController.isAuthorized("tceffect_player")) {
            Log.e(TAG, "[startPlay], License checked failed! tceffect player license required!");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playListener != null) {
                        playListener.onPlayEvent(McVodPlayer.this,
                                -10009,
                                EventBundles.ofMessage("[TC_MCODEC+LITEAV_SDK] License checked failed! tceffect player license required!"));
                    }
                }
            });
            return -10009;
        }

        // The previous URL is kept so startPlayInternal can detect a replay of the same URL.
        lastUrl = currentUrl;
        currentUrl = playUrl;

        try {
            FileContainer fileContainer = new FileContainer(playUrl);
            // Failures while opening the file are reported as events (-10006 for a missing file,
            // -20000 otherwise), and the method still returns 0.
            startPlayInternal(fileContainer);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "[startPlayByFilePath] FileNotFoundException, error= " + e);
            if (playListener != null) {
                playListener.onPlayEvent(this,
                        -10006,
                        EventBundles.ofMessage("[TC_MCODEC+LITEAV_SDK] play failed, error = " + e));
            }
        } catch (Throwable e) {
            Log.e(TAG, TextBuilder.create("[startPlayByFilePath] error= ").append(Log.getStackTraceString(e)).toString());
            if (playListener != null) {
                playListener.onPlayEvent(this,
                        -20000,
                        EventBundles.ofMessage(TextBuilder.create("[TC_MCODEC+LITEAV_SDK] play failed error = ").append(Log.getStackTraceString(e)).toString()));
            }
        }
        return 0;
    }

    /**
     * Queues one progress message after delayMillis, only on the hardware path with progress
     * callbacks enabled. bringArgs adds arg1 = 1 and arg2 = getDurationMs so handleMessage
     * reports that value as both progress and duration.
     */
    public static void sendProgressMessage(final McVodPlayer self, final boolean bringArgs, final int delayMillis) {
        if (!self.isProgressCallbackEnabled() || self.isVodMode()) {
            return;
        }
        android.os.Message message = new android.os.Message();
        message.what = REFRESH_MSG;
        if (bringArgs) {
            message.arg1 = 1;
            message.arg2 = self.getDurationMs();
        }
        self.handler.sendMessageDelayed(message, delayMillis);
    }

    /**
     * Parses one file's animation config in the background, then starts its playback; a newer
     * start sets cancelled and clears runnableTask, and a stop cancels both.
     */
    public class ParseConfigThread extends Thread {
        public volatile boolean cancelled;
        public FileContainer fileContainer;
        public PlayTask runnableTask;

        public ParseConfigThread(FileContainer fileContainer) {
            setName(TextBuilder.create("ParseConfigThread-").append(Integer.toHexString(fileContainer.hashCode())).toString());
            LogHelper.log(new StringBuilder().append(McVodPlayer.this).append(" create ParseConfigThread:").append(this).append(" with: "), fileContainer, TAG);
            this.fileContainer = fileContainer;
        }

        @Override
        public void run() {
            super.run();
            LogHelper.log(new StringBuilder().append(McVodPlayer.this).append(" run in [").append(getName()).append("] with: "), fileContainer, TAG);
            // cancelled is checked before and after the blocking parse, so a start that was
            // replaced during parsing neither resets shared parser state late nor starts playback.
            // The first check and the reset share the parser's lock, so a replaced thread cannot
            // reset after the newer one has begun.
            synchronized (configParser) {
                if (cancelled) {
                    LogHelper.log(new StringBuilder().append(McVodPlayer.this).append(" run canceled[1] in [").append(getName()).append("] with: "), fileContainer, TAG);
                    return;
                }
                // The parser is shared with the player, so it is reset before each parse to drop the
                // previous file's config.
                configParser.reset();
            }

            int result = configParser.parseConfig(fileContainer, true, videoMode, 0, PlayerUtils.buildParseParams(effectConfig));

            if (cancelled) {
                LogHelper.log(new StringBuilder().append(McVodPlayer.this).append(" run canceled[2] in [").append(getName()).append("] with: "), fileContainer, TAG);
                return;
            }
            Log.i(TAG, McVodPlayer.this + " run in [" + getName() + "] parse config=" + configParser.animParser + " ,result=" + result);

            if (result != TCEffectPlayerConstant.OK) {
                // A non-OK parse result is sent to the listener on the main handler, using the
                // result itself as the event code.
                handler.post(() -> {
                    ITCEffectPlayListener listener = playListener;
                    if (listener != null) {
                        listener.onPlayEvent(McVodPlayer.this, result, EventBundles.ofMessage("[TC_MCODEC+LITEAV_SDK] parse config failed with result = " + result));
                    }
                });
                return;
            }

            AnimJsonParser config = configParser.animParser;
            if (config != null && !cancelled) {
                // Stores the parsed config before the render surface appears, so
                // setAvailableSurfaceTexture can choose the split or full renderer from it.
                videoInfo = config;

                Bundle bundle = new Bundle();
                bundle.putInt("EVT_PARAM1", config.width);
                bundle.putInt("EVT_PARAM2", config.height);
                ITCEffectPlayListener listener = playListener;
                if (listener != null) {
                    // Event 200001 with the config size is delivered directly on this parse
                    // thread, not on the main thread.
                    listener.onPlayEvent(McVodPlayer.this, 200001, bundle);
                }
                McVodPlayer.this.fileContainer = this.fileContainer;

                boolean useVod = currentUrl.equals(lastUrl) && vodPlayer != null;
                // Keeps the posted task so a later start can cancel it and remove it from the
                // handler before it runs.
                this.runnableTask = innerStartPlay(this.fileContainer, useVod);
            } else {
                Log.i(TAG, this + " onVideoConfigReady return false and canceled:" + cancelled);
            }
        }
    }
}
