/*
 * Drives one hardware playback session. start builds a HardwareDecoder and an AudioPlayer, pushes
 * the stored surface, mute and loop settings into them, and starts audio only after video started.
 * Decoder events reach the caller through internalListener, which also sets progressActive and
 * starts or cancels the progress loop. That loop is message 1000 on progressHandler: each tick
 * turns the decoder's frame index into a position and reposts itself while progressActive holds
 * and config enables progress callbacks. stop detaches the listener, hands both workers over for
 * release and drops them, so playing again needs a new start.
 */
package com.tencent.tcmediax.tceffectplayer.decoder;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.tencent.tcmediax.tceffectplayer.api.TCEffectConfig;
import com.tencent.tcmediax.tceffectplayer.render.AnimJsonParser;
import com.tencent.tcmediax.utils.Log;

/**
 * 硬解player
 */
public class MediaCodecPlayer {
    /**
     * Bound to the main looper, so progress callbacks reach the listener on the main thread.
     * Message 1000 serves both as the one-off tick and as the periodic one.
     */
    public final Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                long progress = 0;
                if (videoDecoder != null) {
                    long duration = getDuration();
                    int frameIndex = videoDecoder.frameIndex;
                    // Without parsed media info the frame count is 0. The progress below then
                    // stays 0, and that suppresses the callback.
                    int totalFrames = mediaInfo != null ? mediaInfo.frameCount : 0;
                    // Clamping keeps the ratio at 1 or below. For example, frame 30 of 60 with
                    // duration 2000 gives 1000.
                    frameIndex = Math.min(frameIndex, totalFrames); // index不超过totalFrames
                    // The float cast avoids integer division, which would give 0 for every frame
                    // before the last.
                    progress = totalFrames != 0 ? (long) ((float)frameIndex/ totalFrames * duration) : 0;
                }
                long duration = getDuration();
                // A message with arg1 set to 1 overrides the computed value, and arg2 becomes both
                // position and length. For example, arg2 500 reports 500 of 500.
                if (msg.arg1 == 1) {
                    progress = msg.arg2;
                    duration = msg.arg2;
                }
                // Zero duration or zero progress is never reported, so frame 0 and an unknown
                // length produce no callback.
                if (duration != 0 && progress != 0 && listener != null) {
                    listener.onVideoProgress((int) duration, (int) progress);
                }
                if (progressActive) {
                    // The interval between ticks comes from config, and is 200 ms without one.
                    int intervalMs = config != null ? config.getProgressCallbackIntervalMs() : 200;
                    if (isProgressCallbackEnabled() && progressActive) {
                        // Removing any pending tick first keeps at most one tick queued, even when
                        // onStart or onResume has posted another.
                        progressHandler.removeMessages(1000);
                        Message message = new Message();
                        message.what = 1000;
                        progressHandler.sendMessageDelayed(message, intervalMs);
                    }
                }
            }
            super.handleMessage(msg);
        }
    };
    /**
     * These settings are kept here so that start can apply them to the new decoder and audio
     * player it builds on every call.
     */
    public Surface surface;
    public BaseDecoder videoDecoder;
    public AnimJsonParser mediaInfo;
    public AudioPlayer audioPlayer;
    public DecoderListener listener;
    public TCEffectConfig config;
    /**
     * Set by onStart and cleared by pause, stop and error events. The progress loop reposts only
     * while it is true.
     */
    public boolean progressActive;
    public boolean muted;
    public int loopCount;

    /**
     * Sits between the decoder and the caller's listener. It forwards each event and keeps
     * progressActive and the progress loop in step with the playback state.
     */
    public final DecoderListener internalListener = new DecoderListener() {
        @Override
        public void onPause() {
            progressActive = false;
            if (listener != null) {
                listener.onPause();
            }
        }

        @Override
        public void onDecodeStopped() {
            progressActive = false;
            if (listener != null) {
                listener.onDecodeStopped();
                if (isProgressCallbackEnabled()) {
                    progressHandler.removeMessages(1000);
                }
            }
        }

        @Override
        public void onResume() {
            if (listener != null) {
                listener.onResume();
                if (isProgressCallbackEnabled()) {
                    // An immediate tick reports progress now and, through handleMessage, starts
                    // the periodic reposting.
                    progressHandler.sendEmptyMessage(1000);
                }
            }
        }

        @Override
        public void onStart() {
            progressActive = true;
            if (listener != null) {
                listener.onStart();
                if (isProgressCallbackEnabled()) {
                    progressHandler.sendEmptyMessage(1000);
                }
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            progressActive = false;
            if (listener != null) {
                listener.onError(errorCode, message);
                if (isProgressCallbackEnabled()) {
                    progressHandler.removeMessages(1000);
                }
            }
        }

        @Override
        public void onMediaInfo(int frames, int samples) {
            if (listener != null) {
                listener.onMediaInfo(frames, samples);
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
            if (listener != null) listener.onVideoSizeChanged(width, height);
        }

        @Override
        public void onLoopStart() {
            if (listener != null) listener.onLoopStart();
        }

        @Override
        public void onThreadReleased() {
            if (listener != null) listener.onThreadReleased();
        }
    };

    /**
     * Every post and removal of message 1000 checks this, so ticks run only when a config exists
     * and enables them.
     */
    public final boolean isProgressCallbackEnabled() {
        if (config != null) {
            return config.isEnableProgressCallback();
        }
        return false;
    }

    public MediaCodecPlayer() {
        Log.i("TCEffect.MCPlayer", "create instance " + this);
    }

    public void stop() {
        Log.i("TCEffect.MCPlayer", this + " stop");
        if (videoDecoder != null) {
            Log.i("TCEffect.MCPlayer", this + " stop videoDecoder");
            // Detaching the listener first keeps decoder events from reaching the caller during
            // teardown.
            videoDecoder.listener = null;
            videoDecoder.stop();
            // start assigns a HardwareDecoder, which this cast relies on.
            HardwareDecoder decoder = (HardwareDecoder) videoDecoder;
            // A decoder still in its decode loop is only flagged for release. An idle one is
            // handed to scheduleRelease.
            if (decoder.decoding) {
                // 解码中则标记待释放
                decoder.releasePending = true;
                decoder.stop();
            } else {
                decoder.scheduleRelease();
            }
            videoDecoder = null;
        }

        if (audioPlayer != null) {
            Log.i("TCEffect.MCPlayer", this + " stop audioPlayer");
            audioPlayer.stopRequested = true;
            // Audio follows the same rule: a running player is flagged to release itself, and an
            // idle one is released here.
            if (audioPlayer.isRunning) {
                audioPlayer.releasePending = true;
                audioPlayer.stopRequested = true;
            } else {
                audioPlayer.release();
            }
            audioPlayer = null;
        }

        // The pending tick is cancelled only when progress callbacks are enabled.
        if (!isProgressCallbackEnabled()) return;
        progressHandler.removeMessages(1000);
    }

    @Override
    public String toString() {
        return "MediaCodecPlayer{"
                + Integer.toHexString(this.hashCode())
                + "}";
    }

    /**
     * The count is stored and passed on to whichever workers exist. start calls this again, so
     * newly built workers get it too.
     */
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
        if (videoDecoder != null) {
            videoDecoder.setLoopCount(loopCount);
        }
        if (audioPlayer != null) {
            audioPlayer.setLoopCount(loopCount);
        }
    }

    // Starts the video decoder and audio player on the file: 0, or the decoder's error code.
    public int start(String path) {
        videoDecoder = new HardwareDecoder();
        videoDecoder.listener = internalListener;
        audioPlayer = new AudioPlayer();
        // Replays the stored settings into the workers just created, before the decoder starts.
        setSurface(surface);
        setMute(muted);
        setLoopCount(loopCount);
        // Audio starts only when the video decoder returns 0, so a failed video start never leaves
        // audio playing.
        int ret = videoDecoder.start(path);
        // A decode error may already have stopped this player and dropped its audio player.
        AudioPlayer audio = audioPlayer;
        if (ret == 0 && audio != null) audio.start(path);
        return ret;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        if (videoDecoder != null) {
            videoDecoder.surface = surface;
        }
    }

    /**
     * The decoder's duration in ms; a negative one reads as 0, and so does a missing decoder.
     */
    public long getDuration() {
        return videoDecoder != null ? Math.max(0, videoDecoder.durationMs) : 0;
    }

    public void setMute(boolean muted) {
        this.muted = muted;
        if (this.audioPlayer != null) {
            audioPlayer.muted = muted;
        }
    }
}
