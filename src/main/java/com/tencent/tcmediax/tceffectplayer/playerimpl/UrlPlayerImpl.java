/*
 * Wraps an EffectPlayer so that each start of playback first copies the settings held in a
 * PlayerRecord onto it and then starts it. Both play and startPlay take this path, so the record
 * is applied however playback begins. Every other method hands its call straight to the wrapped
 * player, and this class only reads the record.
 */
package com.tencent.tcmediax.tceffectplayer.playerimpl;

import android.graphics.SurfaceTexture;

import com.tencent.tcmediax.tceffectplayer.api.ITCEffectAudioFrameDataListener;
import com.tencent.tcmediax.tceffectplayer.api.ITCEffectPlayListener;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectAnimView;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectConfig;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectPlayerConstant;
import com.tencent.tcmediax.tceffectplayer.api.mix.IFetchResource;
import com.tencent.tcmediax.tceffectplayer.api.plugin.OnResourceClickListener;
import com.tencent.tcmediax.tceffectplayer.manager.AnimPluginManager;
import com.tencent.tcmediax.tceffectplayer.player.EffectPlayer;
import com.tencent.tcmediax.tceffectplayer.player2.PlayerRecord;
import com.tencent.tcmediax.tceffectplayer.render.BoxParser;

/**
 * The player TCEffectPlayer holds: forwards every call to the player it wraps, and on each play
 * applies what the PlayerRecord holds, so settings made before the player existed, or before it was
 * rebuilt, reach it.
 */
public class UrlPlayerImpl implements EffectPlayer {

    /**
     * Public, so holders can reach the wrapped player directly; calls made on it that way never
     * pass through the record replay in play.
     */
    public final EffectPlayer player;
    private final PlayerRecord record;
    /**
     * Set by the constructor, then replaced by each play; only toString reads it here.
     */
    public String url;

    public UrlPlayerImpl(EffectPlayer player, PlayerRecord record, String url) {
        this.player = player;
        this.record = record;
        this.url = url;
    }

    @Override
    public int play(String url) {
        // Stored before the settings are applied and before startPlay runs, so toString shows the
        // new url even when starting fails.
        this.url = url;
        PlayerRecord r = record;
        // first: the TCMP4 player finds its view here and the setters below use it
        if (r.animView != null) {
            player.setAnimView(r.animView);
        }
        // Applied on every play, whereas each later setting is applied only when the record holds
        // a value for it. A null field means the setting was never made, and the player keeps
        // whatever value it already has.
        player.setConfig(r.getConfig());
        if (r.videoMode != null) {
            player.setVideoMode(r.videoMode.value);
        }
        if (r.playListener != null) {
            player.setPlayListener(r.playListener.value);
        }
        if (r.audioFrameDataListener != null) {
            player.setAudioFrameDataListener(r.audioFrameDataListener.value);
        }
        if (r.fetchResourceHandler != null) {
            player.setMixFetchResourceHandler(r.fetchResourceHandler.value);
        }
        if (r.resourceClickListener != null) {
            player.setMixOnResourceClickListener(r.resourceClickListener.value);
        }
        if (r.loopCount != null) {
            player.setLoopCount(r.loopCount.value);
        }
        if (r.mute != null) {
            player.setMute(r.mute.value);
        }
        // Rate wins over duration: with both recorded, for example a rate of 2.0 and a duration of
        // 3000 ms, only setRate(2.0) reaches the player. Duration is applied only when no rate is
        // recorded.
        if (r.rate != null) {
            player.setRate(r.rate.value);
        } else if (r.duration != null) {
            player.setDuration(r.duration.value);
        }
        if (r.renderMode != null) {
            player.setRenderMode(r.renderMode.value);
        }
        if (r.rotation != null) {
            player.setRenderRotation(r.rotation.value);
        }
        // Start time is the last setting applied, immediately before startPlay.
        if (r.startTime != null) {
            player.setStartTime(r.startTime.value);
        }
        // The wrapped player's return code is passed back unchanged; the settings above are
        // applied whether or not starting succeeds.
        return player.startPlay(url);
    }

    @Override
    public int startPlay(String url) {
        return play(url);
    }

    @Override
    public void stopPlay(boolean clear) {
        player.stopPlay(clear);
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void resume() {
        player.resume();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void seekTo(long ms) {
        player.seekTo(ms);
    }

    @Override
    public void seekProgress(float progress) {
        player.seekProgress(progress);
    }

    @Override
    public TCEffectConfig.AnimType getAnimType() {
        return player.getAnimType();
    }

    /**
     * This setter and the ones below change only the wrapped player, not the record. A setting
     * that the record also holds is overwritten with the record's value at the next play.
     */
    @Override
    public void setConfig(TCEffectConfig config) {
        player.setConfig(config);
    }

    @Override
    public void setVideoMode(TCEffectPlayerConstant.VideoMode videoMode) {
        player.setVideoMode(videoMode);
    }

    @Override
    public void setLoopCount(int count) {
        player.setLoopCount(count);
    }

    @Override
    public void setMute(boolean mute) {
        player.setMute(mute);
    }

    @Override
    public void setRate(float rate) {
        player.setRate(rate);
    }

    @Override
    public void setDuration(long ms) {
        player.setDuration(ms);
    }

    @Override
    public void setStartTime(long ms) {
        player.setStartTime(ms);
    }

    @Override
    public void setRenderMode(int mode) {
        player.setRenderMode(mode);
    }

    @Override
    public void setRenderRotation(int degrees) {
        player.setRenderRotation(degrees);
    }

    @Override
    public void setPlayListener(ITCEffectPlayListener listener) {
        player.setPlayListener(listener);
    }

    @Override
    public void setAudioFrameDataListener(ITCEffectAudioFrameDataListener listener) {
        player.setAudioFrameDataListener(listener);
    }

    @Override
    public void setMixFetchResourceHandler(IFetchResource handler) {
        player.setMixFetchResourceHandler(handler);
    }

    @Override
    public void setMixOnResourceClickListener(OnResourceClickListener listener) {
        player.setMixOnResourceClickListener(listener);
    }

    @Override
    public void requestUpdateResource() {
        player.requestUpdateResource();
    }

    @Override
    public AnimPluginManager getPluginManager() {
        return player.getPluginManager();
    }

    /**
     * Forwarded as is. play also sets the record's view first, so a view set here can be replaced
     * when play next runs.
     */
    @Override
    public void setAnimView(TCEffectAnimView view) {
        player.setAnimView(view);
    }

    @Override
    public TCEffectAnimView getAnimView() {
        return player.getAnimView();
    }

    @Override
    public void setAvailableSurfaceTexture(SurfaceTexture surfaceTexture, int width, int height) {
        player.setAvailableSurfaceTexture(surfaceTexture, width, height);
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        player.onSurfaceSizeChanged(width, height);
    }

    @Override
    public void onSurfaceTextureDestroyed() {
        player.onSurfaceTextureDestroyed();
    }

    @Override
    public void onDetach() {
        player.onDetach();
    }

    @Override
    public BoxParser getConfigParser() {
        return player.getConfigParser();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public int getRenderTextureId() {
        return player.getRenderTextureId();
    }

    @Override
    public void setVolume(float volume) {
        player.setVolume(volume);
    }

    /**
     * The identity hash in hex tells apart wrappers that share a url in the logs.
     */
    @Override
    public String toString() {
        return "UrlPlayerImpl[" + Integer.toHexString(hashCode()) + "] url:" + url + " player:" + player;
    }
}
