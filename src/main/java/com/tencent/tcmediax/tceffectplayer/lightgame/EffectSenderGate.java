package com.tencent.tcmediax.tceffectplayer.lightgame;

import com.tencent.tcmediax.tceffectplayer.api.ITCEffectLightGameListener;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectParam;
import com.tencent.tcmediax.utils.Log;

/**
 * The way from the SDK to the light game: available once a LightGameProcessor exists, and it
 * carries each param to the listener registered on that processor.
 */
public final class EffectSenderGate {

    private static final String TAG = "TCEffect.SenderGate";

    static volatile LightGameProcessor processor;

    private EffectSenderGate() {
    }

    public static boolean isAvailable() {
        return processor != null;
    }

    public static boolean setLightGameListener(ITCEffectLightGameListener listener) {
        LightGameProcessor p = processor;
        if (p == null) {
            return false;
        }
        p.listener = listener;
        return true;
    }

    /**
     * @return false when there is no light game to take the param
     */
    public static boolean sendParam(TCEffectParam param) {
        LightGameProcessor p = processor;
        boolean sent = p != null && p.process(param);
        Log.d(TAG, "sendParam " + param + ", sent: " + sent);
        return sent;
    }
}
