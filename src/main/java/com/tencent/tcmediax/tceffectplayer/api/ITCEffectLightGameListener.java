package com.tencent.tcmediax.tceffectplayer.api;

import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectParam;

/**
 * The light game: receives each param sent to it. An empty param stops the game.
 */
public interface ITCEffectLightGameListener {
    void onGameParam(TCEffectParam param);
}
