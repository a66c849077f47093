/*
 * Callback through which the app receives audio frames, one TCEffectAudioFrameData per call.
 */
package com.tencent.tcmediax.tceffectplayer.api;

import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAudioFrameData;

public interface ITCEffectAudioFrameDataListener {
    void onAudioFrameData(TCEffectAudioFrameData data);
}
