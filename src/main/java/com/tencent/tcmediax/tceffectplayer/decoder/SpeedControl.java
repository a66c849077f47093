package com.tencent.tcmediax.tceffectplayer.decoder;

/**
 * Paces decoded frames to their presentation time: the decoder anchors system time to media time on the
 * first frame after a reset and waits for each later frame's delta.
 */
public class SpeedControl {
    public long lastSystemTimeUs;
    public long lastPresentationTimeUs;
    public boolean adjustOnNextFrame;

    /** A zero lastSystemTimeUs makes the next frame re-anchor the clock. */
    public void reset() {
        lastSystemTimeUs = 0L;
        lastPresentationTimeUs = 0L;
    }
}
