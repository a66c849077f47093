package com.tencent.tcmediax.tceffectplayer.lightgame;

import com.tencent.tcmediax.impl.TCMediaXBase.BeautyController;
import com.tencent.tcmediax.tceffectplayer.api.ITCEffectLightGameListener;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectParam;

/**
 * The light game's end of the sender: once created under the "light_game" licence it backs
 * EffectSenderGate, and hands each param to the game's listener.
 */
public class LightGameProcessor {

    volatile ITCEffectLightGameListener listener;

    public LightGameProcessor() {
        if (BeautyController.isAuthorized("light_game")) {
            EffectSenderGate.processor = this;
        }
    }

    boolean process(TCEffectParam param) {
        ITCEffectLightGameListener l = listener;
        if (l == null) {
            return false;
        }
        l.onGameParam(param);
        return true;
    }
}
