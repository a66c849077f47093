/*
 * Supplies VodPlayerReflect with the fully qualified names of the com.tommy.rtmp player, config
 * and listener types, which are then loaded by name. It also wraps a SdkAudioFrameListener in that
 * SDK's audio-frame listener, so each frame arrives as a TCEffectAudioFrameData.
 */
package com.tencent.tcmediax.tceffectplayer.vodsdk;

import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAudioFrameData;
import com.tommy.rtmp.IIXVodPlayListener;
import com.tommy.rtmp.IXVodDef;

public class TommySdkProvider implements SdkProvider {

    @Override
    public String getPlayerClassName() {
        return "com.tommy.rtmp.IXVodPlayer";
    }

    @Override
    public String getConfigClassName() {
        return "com.tommy.rtmp.IXVodPlayConfig";
    }

    @Override
    public String getListenerClassName() {
        return "com.tommy.rtmp.IIXVodPlayListener";
    }

    @Override
    public String getAudioFrameListenerClassName() {
        // The $ form is the binary name of a nested interface, which is the form Class.forName
        // needs.
        return "com.tommy.rtmp.IIXVodPlayListener$IIXVodAudioFrameDataListener";
    }

    @Override
    public Object createAudioFrameListener(SdkAudioFrameListener listener) {
        // The returned object copies each field of the SDK frame into a TCEffectAudioFrameData.
        // With a null listener, frames are dropped.
        return new IIXVodPlayListener.IIXVodAudioFrameDataListener() {
            @Override
            public void onAudioFrameData(IXVodDef.IXVodAudioFrameData frameData) { // pts单位是ms
                if (listener != null) {
                    listener.onAudioFrameData(new TCEffectAudioFrameData(frameData.data, frameData.size, frameData.format, frameData.channelLayout, frameData.sampleRate, frameData.channels, frameData.nbSamples, frameData.ptsMs));
                }
            }
        };
    }
}
