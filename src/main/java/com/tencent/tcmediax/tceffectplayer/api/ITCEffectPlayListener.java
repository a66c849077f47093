package com.tencent.tcmediax.tceffectplayer.api;

import android.os.Bundle;

import com.tencent.tcmediax.tceffectplayer.player.EffectPlayer;

public interface ITCEffectPlayListener {
    /**
     * @param event 2003 start, 2005 progress, 2006 end, negative for errors
     */
    void onPlayEvent(EffectPlayer player, int event, Bundle param);
}
