package com.tencent.tcmediax.tceffectplayer.decoder;

import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.tencent.tcmediax.utils.Log;

/**
 * State shared by the video decoders. Callers pause by setting {@link #paused}; resume() clears it.
 */
public abstract class BaseDecoder {
    private static final String TAG = "TCEffect.MC.Dec";

    public HandlerThread decodeThread;
    public Handler decodeHandler;
    public volatile DecoderListener listener;
    public Surface surface;
    public volatile boolean stopRequested;
    public volatile boolean decoding;
    public volatile boolean paused;
    public long durationMs;
    public int videoWidth;
    public int videoHeight;
    public long pendingSeekPosUSec = -1;
    public long minPresentationTimeUs;
    public final SpeedControl speedControl = new SpeedControl();
    /** Passes still to play, counted down at each end of stream. */
    public int playLoopCount = 1;
    /** Frames output in the current pass. */
    public volatile int frameIndex;

    /** Starts decoding the file: 0, or -10003 when no decode thread can be made. */
    public abstract int start(String videoPath);

    public abstract void stop();

    public void resume() {
        paused = false;
    }

    /** A count of 0 or less plays forever. */
    public void setLoopCount(int count) {
        playLoopCount = count <= 0 ? Integer.MAX_VALUE : count;
    }

    public void onError(int errorCode, String errorMsg) {
        Log.e(TAG, "onError code:" + errorCode + ", msg:" + errorMsg);
        DecoderListener l = listener;
        if (l != null) {
            l.onError(errorCode, errorMsg);
        }
    }
}
