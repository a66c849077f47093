package com.tencent.tcmediax.tceffectplayer.player;

import android.os.Bundle;

import com.tencent.tcmediax.tceffectplayer.api.ITCEffectPlayListener;

/**
 * Reports MediaPlayer progress (2005) on the main thread, to the listener set at the time it runs.
 */
public class ProgressEventTask implements Runnable {
    public final CombinedEffectPlayer.MPListener mpListener;
    public final Bundle bundle;

    public ProgressEventTask(CombinedEffectPlayer.MPListener mpListener, Bundle bundle) {
        this.mpListener = mpListener;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        final CombinedEffectPlayer player = mpListener.effectPlayer;
        final ITCEffectPlayListener listener = player.listener;
        if (listener != null) {
            listener.onPlayEvent(player, 2005, bundle);
        }
    }
}
