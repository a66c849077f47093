package com.tencent.tcmediax.tceffectplayer.player;

import android.view.Surface;

import com.tencent.tcmediax.tceffectplayer.player2.PlayTask;
import com.tencent.tcmediax.tceffectplayer.source.FileContainer;
import com.tencent.tcmediax.tceffectplayer.vodsdk.VodPlayerReflect;
import com.tencent.tcmediax.utils.Log;

/**
 * Plays the file on the VOD player: after a MediaPlayer error, or again for a replay of the same url.
 */
class VodStartTask extends PlayTask {
    private static final String TAG = "TCEffect.MP.VOD.MC";
    public final CombinedEffectPlayer player;
    public final FileContainer fileContainer;

    VodStartTask(CombinedEffectPlayer player, FileContainer fileContainer) {
        this.player = player;
        this.fileContainer = fileContainer;
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        final VodPlayerReflect vodPlayer = player.vodPlayer;
        if (vodPlayer == null) {
            Log.w(TAG, player + " [VOD] start skipped, VOD player gone for " + fileContainer);
            return;
        }
        final Surface surface = MpStartTask.outputSurface(player);
        if (surface == null) {
            return;
        }
        Log.i(TAG, player + " [VOD] start " + fileContainer);
        vodPlayer.setVodListener(player);
        vodPlayer.setSurface(surface);
        vodPlayer.startVodPlay(fileContainer.path);
        // The VOD player is made with auto play off.
        vodPlayer.resume();
    }
}
