package com.tencent.tcmediax.tceffectplayer.player;

import android.view.Surface;

import com.tencent.tcmediax.tceffectplayer.decoder.MediaCodecPlayer;
import com.tencent.tcmediax.tceffectplayer.player2.PlayTask;
import com.tencent.tcmediax.tceffectplayer.source.FileContainer;
import com.tencent.tcmediax.utils.Log;

/**
 * Plays the file on the MediaCodec player: after a MediaPlayer error without VOD, or again for a
 * replay of the same url.
 */
class McStartTask extends PlayTask {
    private static final String TAG = "TCEffect.MP.VOD.MC";
    public final CombinedEffectPlayer player;
    public final FileContainer fileContainer;

    McStartTask(CombinedEffectPlayer player, FileContainer fileContainer) {
        this.player = player;
        this.fileContainer = fileContainer;
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        final MediaCodecPlayer mcPlayer = player.mcPlayer;
        if (mcPlayer == null) {
            Log.w(TAG, player + " [MC] start skipped, MC player gone for " + fileContainer);
            return;
        }
        final Surface surface = MpStartTask.outputSurface(player);
        if (surface == null) {
            return;
        }
        Log.i(TAG, player + " [MC] start " + fileContainer);
        mcPlayer.listener = player.mcListener;
        mcPlayer.config = player.effectConfig;
        mcPlayer.mediaInfo = player.configParser.animParser;
        mcPlayer.setMute(player.muted);
        mcPlayer.setLoopCount(player.loopCount);
        mcPlayer.setSurface(surface);
        // A failed start reaches mcListener as onError through the player's own listener.
        mcPlayer.start(fileContainer.path);
    }
}
