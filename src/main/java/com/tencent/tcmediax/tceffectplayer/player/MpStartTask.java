package com.tencent.tcmediax.tceffectplayer.player;

import android.view.Surface;

import com.tencent.tcmediax.tceffectplayer.api.ITCEffectPlayListener;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectPlayerConstant;
import com.tencent.tcmediax.tceffectplayer.decoder.MediaCodecPlayer;
import com.tencent.tcmediax.tceffectplayer.player2.AdvMediaPlayer;
import com.tencent.tcmediax.tceffectplayer.player2.PlayTask;
import com.tencent.tcmediax.tceffectplayer.source.FileContainer;
import com.tencent.tcmediax.tceffectplayer.view.MixRender;
import com.tencent.tcmediax.tceffectplayer.vodsdk.VodPlayerReflect;
import com.tencent.tcmediax.utils.Log;

/**
 * Plays the file through the system MediaPlayer (AdvMediaPlayer) once an output surface exists.
 */
class MpStartTask extends PlayTask {
    private static final String TAG = "TCEffect.MP.VOD.MC";
    public final CombinedEffectPlayer player;
    public final FileContainer fileContainer;

    MpStartTask(CombinedEffectPlayer player, FileContainer fileContainer) {
        this.player = player;
        this.fileContainer = fileContainer;
    }

    /**
     * The surface the decoded frames go to: the render's input, or the view's own texture in
     * VIDEO_MODE_NONE. Without one the start is kept pending and, unless a render is already being
     * prepared, event 200002 asks the view for a new texture; the surface callbacks replay the start.
     */
    static Surface outputSurface(CombinedEffectPlayer player) {
        final MixRender mixRender = player.mixRender;
        final boolean none = player.videoMode == TCEffectPlayerConstant.VideoMode.VIDEO_MODE_NONE;
        if (player.surfaceAvailable && (none ? player.surfaceTexture != null : mixRender != null)) {
            return none ? new Surface(player.surfaceTexture) : mixRender.getSurface();
        }
        Log.i(TAG, player + " start pending, wait for surface, render:" + mixRender);
        CombinedEffectPlayer.setPendingStart(player, true);
        final ITCEffectPlayListener listener = player.listener;
        if (mixRender == null && listener != null) {
            listener.onPlayEvent(player, 200002, null);
        }
        return null;
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        final Surface surface = outputSurface(player);
        if (surface == null) {
            return;
        }
        Log.i(TAG, player + " [MP] start " + fileContainer);
        // Control calls go to VOD first, then MC: drop both so they reach the MediaPlayer.
        final VodPlayerReflect vodPlayer = player.vodPlayer;
        if (vodPlayer != null) {
            vodPlayer.setVodListener(null);
            vodPlayer.stopPlay(true);
            player.vodPlayer = null;
        }
        final MediaCodecPlayer mcPlayer = player.mcPlayer;
        if (mcPlayer != null) {
            mcPlayer.stop();
            player.mcPlayer = null;
        }
        final AdvMediaPlayer advPlayer = player.advPlayer;
        advPlayer.listener = player.advListener;
        advPlayer.config = player.effectConfig;
        advPlayer.muted = player.muted;
        advPlayer.setLoopCount(player.loopCount);
        advPlayer.setSurface(surface);
        advPlayer.start(fileContainer.path);
    }
}
