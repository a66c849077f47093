package com.tencent.tcmediax.tceffectplayer.api;

/**
 * Player configuration. The defaults are what every player assumes without a config: type
 * detected from the url, the default codec path, no progress or audio-frame callback, a 200 ms
 * progress interval, and the last frame cleared at the end.
 */
public class TCEffectConfig {

    public enum AnimType {
        AUTO, MP4, TCMP4
    }

    /**
     * DEFAULT plays MP4 through the system MediaPlayer with its fallbacks; TX_LITEAV_SDK plays it
     * through MediaCodec and the VOD SDK.
     */
    public enum CodecType {
        DEFAULT, TX_LITEAV_SDK
    }

    private AnimType animType = AnimType.AUTO;
    private CodecType codecType = CodecType.DEFAULT;
    private boolean enableProgressCallback;
    private int progressCallbackIntervalMs = 200;
    private boolean enableAudioFrameCallback;
    private boolean keepLastFrame;

    public AnimType getAnimType() {
        return animType;
    }

    public void setAnimType(AnimType animType) {
        this.animType = animType;
    }

    public CodecType getCodecType() {
        return codecType;
    }

    public void setCodecType(CodecType codecType) {
        this.codecType = codecType;
    }

    public boolean isEnableProgressCallback() {
        return enableProgressCallback;
    }

    public void setEnableProgressCallback(boolean enableProgressCallback) {
        this.enableProgressCallback = enableProgressCallback;
    }

    public int getProgressCallbackIntervalMs() {
        return progressCallbackIntervalMs;
    }

    public void setProgressCallbackIntervalMs(int progressCallbackIntervalMs) {
        this.progressCallbackIntervalMs = progressCallbackIntervalMs;
    }

    public boolean isEnableAudioFrameCallback() {
        return enableAudioFrameCallback;
    }

    public void setEnableAudioFrameCallback(boolean enableAudioFrameCallback) {
        this.enableAudioFrameCallback = enableAudioFrameCallback;
    }

    /**
     * True keeps the last frame on screen when the animation ends.
     */
    public boolean isKeepLastFrame() {
        return keepLastFrame;
    }

    public void setKeepLastFrame(boolean keepLastFrame) {
        this.keepLastFrame = keepLastFrame;
    }
}
