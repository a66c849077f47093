/*
 * Stand-in for the Tommy VOD SDK (com.tommy.rtmp), which is not available to this project. It
 * replaces the SDK's play listener and audio frame listener. Own code, written from the callers.
 */
package com.tommy.rtmp;

import android.os.Bundle;

public interface IIXVodPlayListener {

    /** Called on the main thread; param is never null. */
    void onPlayEvent(IXVodPlayer player, int event, Bundle param);

    interface IIXVodAudioFrameDataListener {
        /** Called on the player's decoding thread. */
        void onAudioFrameData(IXVodDef.IXVodAudioFrameData frameData);
    }
}
