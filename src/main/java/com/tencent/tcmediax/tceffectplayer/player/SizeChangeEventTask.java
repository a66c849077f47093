package com.tencent.tcmediax.tceffectplayer.player;

import android.os.Bundle;

import com.tencent.tcmediax.tceffectplayer.api.ITCEffectPlayListener;

/**
 * Reports a MediaPlayer size change (200003) on the main thread, to the listener set at the time it runs.
 */
public class SizeChangeEventTask implements Runnable {
    public final CombinedEffectPlayer.MPListener mpListener;
    public final Bundle bundle;

    public SizeChangeEventTask(CombinedEffectPlayer.MPListener mpListener, Bundle bundle) {
        this.mpListener = mpListener;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        final CombinedEffectPlayer player = mpListener.effectPlayer;
        final ITCEffectPlayListener listener = player.listener;
        if (listener != null) {
            listener.onPlayEvent(player, 200003, bundle);
        }
    }
}
