package com.tencent.tcmediax.tceffectplayer.player;

import com.tencent.tcmediax.tceffectplayer.player2.PlayTask;
import com.tencent.tcmediax.tceffectplayer.source.FileContainer;
import com.tencent.tcmediax.tceffectplayer.vodsdk.VodPlayerReflect;
import com.tencent.tcmediax.utils.Log;

/**
 * Plays the file on McVodPlayer's VOD player, once the render surface exists; its events pass
 * through McVodPlayer.onPlayEvent.
 */
class VodPlayTask extends PlayTask {
    private static final String TAG = "TCEffect.MC.VOD";

    public final McVodPlayer player;
    public final FileContainer file;

    VodPlayTask(McVodPlayer player, FileContainer file) {
        this.player = player;
        this.file = file;
    }

    @Override
    public void run() {
        if (cancelled || McPlayTask.waitForSurface(player)) {
            return;
        }
        Log.i(TAG, player + " VodPlayTask start " + file.path);
        VodPlayerReflect vp = player.vodPlayer;
        vp.setVodListener(player);
        // The config asks the SDK for audio frames when the app wants them.
        vp.setConfig(player.effectConfig);
        vp.setVodAudioFrameDataListener(player.audioFrameListener == null ? null : player.audioFrameListener::onAudioFrameData);
        vp.setSurface(McPlayTask.outputSurface(player));
        vp.startVodPlay(file.path);
    }
}
