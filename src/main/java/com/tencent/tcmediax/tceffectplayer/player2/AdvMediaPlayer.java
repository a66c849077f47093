/*
 * Drives one Android MediaPlayer through asynchronous prepare, looping and stop, and forwards its
 * events to a CombinedEffectPlayer through the listener. start() sets up a new or reset player,
 * installs info, prepared, error, completion and size-change callbacks, then calls prepareAsync,
 * and onPrepared starts playback. The first rendered frame sets playing, starts the progress ticks
 * and posts the start events. Each dispatch method runs through the main-looper handler, which
 * also carries the self-rescheduling PROGRESS_EVENT messages. Errors end in dispatchError, which
 * drops this player and restarts playback on a VOD or MediaCodec player.
 */
package com.tencent.tcmediax.tceffectplayer.player2;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.tencent.tcmediax.tceffectplayer.api.ITCEffectPlayListener;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectConfig;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectPlayerConstant;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo;
import com.tencent.tcmediax.tceffectplayer.render.AnimJsonParser;
import com.tencent.tcmediax.tceffectplayer.render.BoxParser;
import com.tencent.tcmediax.tceffectplayer.decoder.MediaCodecPlayer;
import com.tencent.tcmediax.tceffectplayer.player.CombinedEffectPlayer;
import com.tencent.tcmediax.tceffectplayer.player.ProgressEventTask;
import com.tencent.tcmediax.tceffectplayer.player.SizeChangeEventTask;
import com.tencent.tcmediax.tceffectplayer.view.MixRender;
import com.tencent.tcmediax.tceffectplayer.view.MixRender.RenderSizeTask;
import com.tencent.tcmediax.tceffectplayer.vodsdk.VodPlayerReflect;
import com.tencent.tcmediax.utils.Log;

/**
 * Wraps the system MediaPlayer.
 */
public class AdvMediaPlayer {
    private static final String TAG = "TCEffect.AdvMPPlayer";
    private static final String LISTENER_TAG = "TCEffect.MP.VOD.MC";
    /**
     * Message code for progress ticks; scheduleProgress removes any queued tick before sending a
     * new one, so it leaves only one pending.
     */
    private static final int PROGRESS_EVENT = 1000;
    /**
     * Every use casts this to CombinedEffectPlayer.MPListener, so any other Listener
     * implementation causes a ClassCastException when an event is dispatched.
     */
    public Listener listener;
    public MediaPlayer mediaPlayer;
    /**
     * Set true on the first rendered frame and on resume, and false on pause, stop and error; each
     * progress tick schedules the next only while this is true.
     */
    public boolean playing;
    public Surface surface;
    /**
     * loopCount is the total number of plays. remainLoopCount is how many more restarts completion
     * may still trigger; the defaults give one play with no restart.
     */
    public int loopCount = 1;
    public int remainLoopCount = 0;
    public boolean muted;
    /**
     * Reset by start so only the first rendering-start after each start fires the start events.
     */
    public boolean firstFrame = true;
    /**
     * Last size passed on to the effect player; start zeroes it so the first nonzero size reported
     * counts as a change.
     */
    public int videoWidth, videoHeight;
    public TCEffectConfig config;

    /**
     * Only true before the first start creates a MediaPlayer; stop and reset keep the instance, so
     * a stopped player is not idle.
     */
    public boolean isIdle() {
        return mediaPlayer == null;
    }


    /**
     * Bound to the main looper, so progress ticks and every dispatch method run on the main
     * thread, whatever thread the MediaPlayer callbacks arrive on.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PROGRESS_EVENT) {
                if (mediaPlayer == null) {
                    return;
                }
                int durationMs = 0;
                int progressMs = 0;
                // arg1 == 1 marks the final tick from scheduleProgress(true, ...), with the
                // duration in arg2. For example, a 3000 ms clip reports 3000 of 3000 even after
                // the player has been reset.
                if (msg.arg1 == 1) { // with durationMs
                    durationMs = msg.arg2;
                    progressMs = durationMs;
                } else {
                    progressMs = mediaPlayer.getCurrentPosition(); // ms
                    durationMs = mediaPlayer.getDuration(); // ms
                }
                // Ticks with a zero duration or position are dropped, such as one sent before
                // playback has advanced.
                if (durationMs != 0 && progressMs != 0 && listener != null) {
                    CombinedEffectPlayer.MPListener mpListener = (CombinedEffectPlayer.MPListener) listener;
                    if (mpListener.effectPlayer.listener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("EVT_PLAY_DURATION_MS", durationMs);
                        bundle.putInt("EVT_PLAY_PROGRESS_MS", progressMs);
                        mpListener.effectPlayer.mainHandler.post(new ProgressEventTask(mpListener, bundle));
                    }
                }
                // The loop continues only while playing. The 200 ms fallback applies when config
                // is null, but scheduleProgress then returns without sending anything.
                if (playing) {
                    handler.removeMessages(PROGRESS_EVENT);
                    int intervalMs = config != null ? config.getProgressCallbackIntervalMs() : 200;
                    scheduleProgress(false, intervalMs);
                }
            }
            super.handleMessage(msg);
        }
    };

    public AdvMediaPlayer() {
        Log.i(TAG, "AdvMP create new " + this);
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
        // loopCount 0 or less means loop without end and stores Integer.MAX_VALUE - 1 restarts.
        // For example, loopCount 3 gives 2 restarts, which is three plays in total.
        remainLoopCount = loopCount > 0 ? loopCount - 1 : Integer.MAX_VALUE - 1;
        Log.d(TAG, this + " setLoopCount loopCount:" + loopCount + ", remainLoopCount:" + remainLoopCount);
    }

    public void start(String filePath) {
        Log.d(TAG, this + " AdvMP start:" + filePath + ", lastMp:" + mediaPlayer);
        firstFrame = true;
        videoWidth = videoHeight = 0;
        // Drops any tick still queued from the previous playback.
        if (isProgressCallbackEnabled()) {
            handler.removeMessages(PROGRESS_EVENT);
        }
        // A reused player is reset first, which clears the old callbacks and returns it to the
        // idle state that setDataSource requires.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            Log.d(TAG, this + " AdvMP start:" + filePath + ", create new:" + mediaPlayer);
        } else {
            resetPlayer();
            Log.d(TAG, this + " AdvMP start:" + filePath + ", reuse last:" + mediaPlayer);
        }

        final String url = filePath;

        // setVolume takes a gain from 0 to 1, so muted gives silence and anything else gives full
        // volume.
        final int volume = muted ? 0 : 1;
        try {
            mediaPlayer.setVolume(volume, volume);
            // Without a surface, video has nowhere to render until setSurface supplies one.
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            mediaPlayer.setOnInfoListener((mp, what, extra) -> {
                Log.d(TAG, AdvMediaPlayer.this + " [onInfo] what:" + what + ",extra:" + extra + " for " + mp);
                // playing becomes true here, not in onPrepared, so progress ticks begin with the
                // first visible frame. Inside the lambda, this::dispatchStart refers to the
                // enclosing AdvMediaPlayer.
                if (firstFrame && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    playing = true;
                    firstFrame = false;
                    if (isProgressCallbackEnabled()) {
                        handler.sendEmptyMessage(PROGRESS_EVENT);
                    }
                    handler.post(this::dispatchStart);
                } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING && extra == Integer.MIN_VALUE) {
                    resetPlayer();
                    reportError("[onInfo] what:" + what + ",extra:" + extra);
                }
                return false;
            });

            // Runs once prepareAsync finishes. Event 2013 goes straight to the user listener, not
            // through the handler, and is sent before start() is called.
            mediaPlayer.setOnPreparedListener(player -> {
                Log.d(TAG, this + " [onPrepared] for mp:" + player);
                try {
                    if (listener != null) {
                        CombinedEffectPlayer.MPListener mpListener = (CombinedEffectPlayer.MPListener) listener;
                        Log.i(LISTENER_TAG, mpListener.effectPlayer + " [MP] MPListener onPrepared");
                        CombinedEffectPlayer effectPlayer = mpListener.effectPlayer;
                        ITCEffectPlayListener playListener = effectPlayer.listener;
                        if (playListener != null) {
                            playListener.onPlayEvent(effectPlayer, 2013, null);
                        }
                    }
                    if (player != null) {
                        player.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, this + " [onPrepared] start failed:" + Log.getStackTraceString(e));
                }
            });


            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion callback.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                playing = false;
                Log.d(TAG, AdvMediaPlayer.this + " [onError] what:" + what + ",extra:" + extra + " for " + mp);
                reportError("what:" + what + ",extra:" + extra);
                return true;
            });


            mediaPlayer.setOnCompletionListener(player -> {
                Log.d(TAG, AdvMediaPlayer.this + " [setOnCompletionListener] loopCount:" + loopCount + ", remainLoopCount:" + remainLoopCount + ", for " + player);
                // When loops remain, the counter drops by one, the mix renderer is told through
                // the handler that a loop is starting, and start() replays the completed media
                // from the beginning.
                if (remainLoopCount > 0) {
                    remainLoopCount--;
                    try {
                        handler.post(() -> {
                            dispatchLoopStart();
                        });
                        Log.d(TAG, AdvMediaPlayer.this + " [setOnCompletionListener] re start for " + player);
                        mediaPlayer.start();
                        Log.d(TAG, AdvMediaPlayer.this + " [setOnCompletionListener] reset finish with url:" + url + ", for " + player);
                    } catch (Exception e) {
                        e.printStackTrace();
                        reportError("OnCompletion Error:" + e);
                        Log.d(TAG, AdvMediaPlayer.this + " [setOnCompletionListener] failed with " + Log.getStackTraceString(e));
                    }
                } else {
                    // Last play: the final tick is built before stop() resets the player, because
                    // scheduleProgress reads getDuration from a still-prepared player.
                    scheduleProgress(true, 0);
                    stop();
                }
            });


            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    Log.d(TAG, AdvMediaPlayer.this + " [onVideoSizeChanged] newSize:[" + width + "," + height + "], last:[" + videoWidth + "," + videoHeight + "]");
                    // Repeated callbacks with the same size are ignored.
                    if (videoWidth != width || videoHeight != height) {
                        videoWidth = width;
                        videoHeight = height;
                        if (listener != null) {
                            CombinedEffectPlayer.MPListener mpListener = (CombinedEffectPlayer.MPListener) listener;
                            Log.i(LISTENER_TAG, mpListener.effectPlayer + " [MP] MPListener onVideoSizeChange: [" + width + "," + height + "]");
                            CombinedEffectPlayer effectPlayer = mpListener.effectPlayer;
                            // With VIDEO_MODE_NONE only the raw video size is reported, and the
                            // return skips the parser update and the render size task.
                            if (effectPlayer.videoMode == TCEffectPlayerConstant.VideoMode.VIDEO_MODE_NONE) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("EVT_PARAM1", width);
                                bundle.putInt("EVT_PARAM2", height);
                                effectPlayer.mainHandler.post(new SizeChangeEventTask(mpListener, bundle));
                                return;
                            }
                            // When updateVideoSize returns true, the size event carries the
                            // animation config's width and height instead of the video's, and the
                            // mix renderer is given the updated parser.
                            if (effectPlayer.mixRender != null && effectPlayer.configParser.updateVideoSize(width, height)) {
                                AnimJsonParser animConfig = effectPlayer.configParser.animParser;
                                if (effectPlayer.listener != null && animConfig != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("EVT_PARAM1", animConfig.width);
                                    bundle.putInt("EVT_PARAM2", animConfig.height);
                                    effectPlayer.mainHandler.post(new SizeChangeEventTask(mpListener, bundle));
                                }
                                effectPlayer.mixRender.setAnimParser(animConfig);
                            }
                            MixRender mixRender = effectPlayer.mixRender;
                            if (mixRender != null) {
                                // The resize runs on the mix renderer's own handler, not on this
                                // player's handler.
                                mixRender.handler.post(new RenderSizeTask(mixRender, width, height));
                            }
                        }
                    }
                }
            });
            Log.d(TAG, AdvMediaPlayer.this + " start url:" + url + ", for " + mediaPlayer);
            mediaPlayer.setDataSource(url);
            // Playback continues asynchronously in onPrepared. Any exception during setup,
            // setDataSource or prepareAsync is reported through reportError, which starts the
            // fallback player.
            mediaPlayer.prepareAsync();
            Log.d(TAG, AdvMediaPlayer.this + " start finish url:" + url + ", for " + mediaPlayer);
        } catch (Exception e) {
            e.printStackTrace();
            reportError("start error :" + e);
            Log.d(TAG, AdvMediaPlayer.this + " start finish error:" + Log.getStackTraceString(e) + ",url:" + url + ", for " + mediaPlayer);
        }
    }

    /**
     * Stores the surface for later starts and applies it at once to an existing player; null
     * detaches the output.
     */
    public void setSurface(Surface surface) {
        Log.d(TAG, this + " setSurface surface:" + surface + ",for:" + mediaPlayer);
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    /**
     * Does nothing but clear playing when no player exists, so no stop event is sent in that case.
     * Otherwise the stop event is posted after the reset.
     */
    public void stop() {
        Log.d(TAG, this + " stop mediaPlayer:" + mediaPlayer);
        playing = false;
        if (mediaPlayer == null) {
            return;
        }
        resetPlayer();
        handler.post(() -> {
            dispatchStop();
        });
    }

    /**
     * Listeners are cleared before stop() and reset() so neither call feeds callbacks back into
     * this object. stop() can throw in some player states, and the exception is logged and
     * ignored; reset() runs either way.
     */
    public final void resetPlayer() {
        Log.d(TAG, this + " safeStopAndReset mediaPlayer:" + mediaPlayer);
        if (mediaPlayer == null) {
            return;
        }
        try {
            clearListeners();
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // Not allowed while preparing or after an error; reset() below still is.
                Log.d(TAG, this + " safeStopAndReset stop " + e + " for :" + mediaPlayer);
            }
            // reset() returns the player to the idle state, and the instance is kept so the next
            // start can reuse it.
            mediaPlayer.reset();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, this + " safeStopAndReset " + Log.getStackTraceString(e) + " for :" + mediaPlayer);
        } finally {
            Log.d(TAG, this + " safeStopAndReset finish for:" + mediaPlayer);
        }
    }

    /**
     * After this, no callbacks from the current playback reach this object; start installs fresh
     * ones.
     */
    public final void clearListeners() {
        if (mediaPlayer == null) {
            return;
        }
        try {
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnInfoListener(null);
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnVideoSizeChangedListener(null);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, this + " clearListeners " + Log.getStackTraceString(e) + " for :" + mediaPlayer);
        }
    }

    /**
     * playing is cleared even without a player. Queued ticks are removed only when progress
     * callbacks are enabled, and a tick that still runs does not reschedule.
     */
    public void pause() {
        Log.d(TAG, this + " pause mediaPlayer:" + mediaPlayer);
        playing = false;
        if (mediaPlayer == null) {
            return;
        }
        Log.d(TAG, this + " safePause mediaPlayer:" + mediaPlayer);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, this + " safePause " + Log.getStackTraceString(e));
            }
        }
        if (isProgressCallbackEnabled()) {
            handler.removeMessages(PROGRESS_EVENT);
        }
        handler.post(() -> {
            if (this.listener != null) {
                // the listener has no pause callback
            }
        });
    }

    /**
     * After start() succeeds, sends an immediate tick, and that tick keeps the progress loop going
     * because playing is true.
     */
    public void resume() {
        Log.d(TAG, this + " resume mediaPlayer:" + mediaPlayer);
        playing = true;
        if (mediaPlayer == null) {
            return;
        }
        Log.d(TAG, this + " safeResume mediaPlayer:" + mediaPlayer);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.start();
                if (isProgressCallbackEnabled()) {
                    handler.sendEmptyMessage(PROGRESS_EVENT);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, this + " safeResume " + Log.getStackTraceString(e));
            }
        }
        handler.post(() -> {
            if (this.listener != null) {
                // the listener has no resume callback
            }
        });
    }

    /**
     * Always posted, so the teardown in dispatchError runs on the main looper after the current
     * callback has returned.
     */
    public final void reportError(String msg) {
        handler.post(() -> {
            dispatchError(msg);
        });
    }

    /**
     * Progress callbacks are off whenever config is null.
     */
    public final boolean isProgressCallbackEnabled() {
        return config != null && config.isEnableProgressCallback();
    }

    @Override
    public String toString() {
        // Identity hash used to tell instances apart in logs.
        return "AdvMP{" + Integer.toHexString(hashCode()) + "}";
    }

    /**
     * Posts a progress event; when finished is set the full duration is reported as progress.
     */
    public final void scheduleProgress(boolean finished, int delayMs) {
        // Sends nothing when progress callbacks are disabled.
        if (!isProgressCallbackEnabled()) {
            return;
        }
        Message message = new Message();
        message.what = PROGRESS_EVENT;
        // If the player is already gone, the message has no duration flag, and the handler returns
        // early on the null player.
        if (finished) {
            MediaPlayer player = mediaPlayer;
            if (player != null) {
                message.arg1 = 1;
                message.arg2 = player.getDuration();
            }
        }
        handler.removeMessages(PROGRESS_EVENT);
        handler.sendMessageDelayed(message, delayMs);
    }

    /**
     * When the animation config and advPlayer are present, sends event 200004 with an animation
     * info bundle: duration, the config's size and frame rate, and the plugin's mix info. Event
     * 2003 then follows whenever a user listener exists.
     */
    private void dispatchStart() {
        if (listener != null) {
            CombinedEffectPlayer.MPListener mpListener = (CombinedEffectPlayer.MPListener) listener;
            Log.i(LISTENER_TAG, mpListener.effectPlayer + " [MP] MPListener onStart");
            CombinedEffectPlayer effectPlayer = mpListener.effectPlayer;
            if (effectPlayer.listener != null) {
                AnimJsonParser animConfig = effectPlayer.configParser.animParser;
                AdvMediaPlayer advMediaPlayer = effectPlayer.advPlayer;
                if (advMediaPlayer != null && animConfig != null) {
                    int width = animConfig.width;
                    int height = animConfig.height;
                    MediaPlayer player = advMediaPlayer.mediaPlayer;
                    // getDuration can return a negative value when the duration is unknown, so it
                    // is clamped to 0.
                    long duration = player == null ? 0L : Math.max(player.getDuration(), 0);
                    TCEffectAnimInfo.MixInfo mixInfo = effectPlayer.mixManager.plugin.getMixInfo();
                    TCEffectAnimInfo info = new TCEffectAnimInfo(1, duration, width, height, animConfig.frameRate, mixInfo);
                    Log.i(LISTENER_TAG, mpListener.effectPlayer + " [MP] MPListener onStart callback animInfo : "
                            + PlayerUtils.AnimInfoBundles.toJsonString(info));
                    effectPlayer.listener.onPlayEvent(effectPlayer, 200004, PlayerUtils.AnimInfoBundles.toBundle(info));
                }
                effectPlayer.listener.onPlayEvent(effectPlayer, 2003, null);
            }
        }
    }

    /**
     * Only the mix renderer hears about a loop restart; the user listener gets no event.
     */
    private void dispatchLoopStart() {
        if (listener != null) {
            CombinedEffectPlayer.MPListener mpListener = (CombinedEffectPlayer.MPListener) listener;
            Log.i(LISTENER_TAG, mpListener.effectPlayer + " [MP] MPListener onLoopStart");
            MixRender mixRender = mpListener.effectPlayer.mixRender;
            if (mixRender != null) {
                mixRender.onLoopStart();
            }
        }
    }

    /**
     * Sends event 2006, then releases the mix renderer and detaches it from the effect player.
     * clear() runs before release only when keepsLastFrame is false, so the last drawn frame is
     * otherwise left in place.
     */
    private void dispatchStop() {
        if (listener != null) {
            CombinedEffectPlayer.MPListener mpListener = (CombinedEffectPlayer.MPListener) listener;
            Log.i(LISTENER_TAG, mpListener.effectPlayer + " [MP] MPListener onStop");
            CombinedEffectPlayer effectPlayer = mpListener.effectPlayer;
            ITCEffectPlayListener playListener = effectPlayer.listener;
            if (playListener != null) {
                playListener.onPlayEvent(effectPlayer, 2006, null);
            }
            MixRender mixRender = mpListener.effectPlayer.mixRender;
            if (PlayerUtils.keepsLastFrame(mpListener.effectPlayer.effectConfig)) {
                if (mixRender != null) {
                    mixRender.release();
                    mpListener.effectPlayer.mixRender = null;
                }
            } else if (mixRender != null) {
                mixRender.clear();
                mixRender.release();
                mpListener.effectPlayer.mixRender = null;
            }
        }
    }

    /**
     * Drops this player and retries playback with the VOD player, or with MediaCodec when VOD is unavailable.
     */
    private void dispatchError(String msg) {
        if (listener != null) {
            CombinedEffectPlayer.MPListener mpListener = (CombinedEffectPlayer.MPListener) listener;
            Log.i(LISTENER_TAG, mpListener.effectPlayer + " [MP] MPListener onError : " + msg);
            AdvMediaPlayer advMediaPlayer = mpListener.effectPlayer.advPlayer;
            // Clearing the listener before stop() makes the posted dispatchStop find no listener,
            // so the user gets no stop event for the failed player.
            advMediaPlayer.listener = null;
            advMediaPlayer.setSurface(null);
            mpListener.effectPlayer.advPlayer.stop();
            CombinedEffectPlayer effectPlayer = mpListener.effectPlayer;
            // The VOD player gets the effect player's config, audio listener, render mode,
            // rotation, mute and start time, with software decoding and autoplay off.
            if (VodPlayerReflect.isSdkAvailable()) {
                Log.i(LISTENER_TAG, effectPlayer + " MPListener onError can retry VOD, so retry with VOD loopCount:"
                        + effectPlayer.loopCount);
                effectPlayer.vodPlayer = new VodPlayerReflect(effectPlayer.context);
                effectPlayer.vodPlayer.setAutoPlay(false);
                effectPlayer.vodPlayer.enableHardwareDecode(false);
                effectPlayer.vodPlayer.setConfig(effectPlayer.effectConfig);
                effectPlayer.vodPlayer.setVodAudioFrameDataListener(effectPlayer.audioFrameDataListener == null ? null : effectPlayer.audioFrameDataListener::onAudioFrameData);
                effectPlayer.vodPlayer.setRenderMode(effectPlayer.renderMode);
                effectPlayer.vodPlayer.setRenderRotation(effectPlayer.renderRotation);
                effectPlayer.vodPlayer.setMute(effectPlayer.muted);
                effectPlayer.vodPlayer.setStartTime(effectPlayer.startTime);
                effectPlayer.vodPlayer.setLoop(effectPlayer.loopCount != 1);
                int loopCount = effectPlayer.loopCount;
                // Same loop rule as setLoopCount. For example, loopCount 3 gives 2 remaining
                // restarts, and 0 gives Integer.MAX_VALUE - 1. setLoop is true for any loopCount
                // other than 1.
                effectPlayer.remainLoopCount = loopCount <= 0 ? Integer.MAX_VALUE - 1 : loopCount - 1;
                effectPlayer.startVodPlay(effectPlayer.fileContainer);
                return;
            }
            // Without the VOD SDK, a MediaCodecPlayer is built with the effect config, the
            // animation parser as its media info, mute and loop count, then started on the same
            // file container.
            effectPlayer.mcPlayer = new MediaCodecPlayer();
            Log.i(LISTENER_TAG, effectPlayer + " [MP] MPListener onError can NOT retry VOD, so retry with loopCount:"
                    + effectPlayer.loopCount + " for MC " + effectPlayer.mcPlayer);
            MediaCodecPlayer mediaCodecPlayer = effectPlayer.mcPlayer;
            mediaCodecPlayer.config = effectPlayer.effectConfig;
            BoxParser configParser = effectPlayer.configParser;
            if (configParser != null) {
                mediaCodecPlayer.mediaInfo = configParser.animParser;
            }
            mediaCodecPlayer.setMute(effectPlayer.muted);
            effectPlayer.mcPlayer.setLoopCount(effectPlayer.loopCount);
            effectPlayer.startMcPlay(effectPlayer.fileContainer);
        }
    }

    /**
     * Declares no methods; it only types the listener field.
     */
    public interface Listener {
    }

}
