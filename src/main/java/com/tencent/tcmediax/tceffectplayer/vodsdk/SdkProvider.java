package com.tencent.tcmediax.tceffectplayer.vodsdk;

import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAudioFrameData;

/**
 * Names the classes of one VOD SDK, which VodPlayerReflect loads by name, and adapts that SDK's
 * audio frames to TCEffectAudioFrameData.
 */
public interface SdkProvider {

    String getPlayerClassName();

    String getConfigClassName();

    String getListenerClassName();

    String getAudioFrameListenerClassName();

    /**
     * Returns an object of the SDK's audio frame listener interface that hands each frame on to
     * the given listener.
     */
    Object createAudioFrameListener(SdkAudioFrameListener listener);

    interface SdkAudioFrameListener {
        void onAudioFrameData(TCEffectAudioFrameData audioFrameData);
    }
}
