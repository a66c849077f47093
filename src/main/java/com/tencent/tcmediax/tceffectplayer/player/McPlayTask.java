package com.tencent.tcmediax.tceffectplayer.player;

import android.view.Surface;

import com.tencent.tcmediax.tceffectplayer.api.ITCEffectPlayListener;
import com.tencent.tcmediax.tceffectplayer.decoder.AudioPlayer;
import com.tencent.tcmediax.tceffectplayer.player2.PlayTask;
import com.tencent.tcmediax.tceffectplayer.source.FileContainer;
import com.tencent.tcmediax.utils.Log;

/**
 * Starts McVodPlayer's hardware decoder and audio player on the file, once the render surface exists.
 */
class McPlayTask extends PlayTask {
    private static final String TAG = "TCEffect.MC.VOD";

    public final McVodPlayer player;
    public final FileContainer file;

    McPlayTask(McVodPlayer player, FileContainer file) {
        this.player = player;
        this.file = file;
    }

    /**
     * Marks the start pending and asks the view for its TextureView (200002); the surface callbacks
     * replay the start. Returns false when the surface is ready.
     */
    static boolean waitForSurface(McVodPlayer player) {
        if (player.surfaceReady) {
            return false;
        }
        McVodPlayer.setStartPending(player, true);
        ITCEffectPlayListener listener = player.playListener;
        if (listener != null) {
            listener.onPlayEvent(player, 200002, null);
        }
        return true;
    }

    /** The render's input surface, or in mode NONE (no render) the view's own texture. */
    static Surface outputSurface(McVodPlayer player) {
        return player.renderPipeline != null ? player.renderPipeline.getSurface() : new Surface(player.surfaceTexture);
    }

    @Override
    public void run() {
        if (cancelled || waitForSurface(player)) {
            return;
        }
        Log.i(TAG, player + " McPlayTask start " + file.path);
        // A VOD player left from an earlier fallback would keep every control call on VOD.
        if (player.vodPlayer != null) {
            player.vodPlayer.setVodListener(null);
            player.vodPlayer.stopPlay(true);
            player.vodPlayer = null;
        }
        player.avDecoder.listener = player.mcListener;
        player.avDecoder.surface = outputSurface(player);
        if (player.avDecoder.start(file.path) == 0) {
            // A decode error on the decoder thread may already have handed the file to VOD and
            // dropped the audio player.
            AudioPlayer audioPlayer = player.audioPlayer;
            if (audioPlayer != null) {
                audioPlayer.start(file.path);
            }
        }
    }
}
