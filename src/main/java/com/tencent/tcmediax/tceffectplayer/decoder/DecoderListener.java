package com.tencent.tcmediax.tceffectplayer.decoder;

/**
 * Decoder events. Every callback has an empty default body, so a listener overrides only what it needs.
 */
public interface DecoderListener {
    /** The first frame of a play has been output. */
    default void onStart() {}

    /** Decoding ended: all loops done, stopped, or released after an error. */
    default void onDecodeStopped() {}

    /** The decode thread has been released. */
    default void onThreadReleased() {}

    default void onError(int errorCode, String errorMsg) {}

    default void onVideoSizeChanged(int width, int height) {}

    /** A new loop begins from the start of the file. */
    default void onLoopStart() {}

    default void onVideoProgress(int durationMs, int progressMs) {}

    default void onPause() {}

    default void onResume() {}

    default void onMediaInfo(int frames, int samples) {}
}
