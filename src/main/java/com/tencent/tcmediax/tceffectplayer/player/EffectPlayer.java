/*
 * Declares the control contract every effect player implements (start, stop, pause, seek,
 * settings, listeners, surface hooks and plugin access) so that callers can drive any
 * implementation the same way. ImplFactory picks the implementation by anim type first, resolving
 * AUTO from the url, and only then by codec type. Optional members either do nothing or return
 * null or 0. Callers must therefore treat a null view or parser, or a zero duration or texture id,
 * as "not supported" rather than as real values.
 */
package com.tencent.tcmediax.tceffectplayer.player;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.tencent.tcmediax.tceffectplayer.api.ITCEffectAudioFrameDataListener;
import com.tencent.tcmediax.tceffectplayer.api.ITCEffectPlayListener;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectAnimView;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectConfig;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectPlayerConstant;
import com.tencent.tcmediax.tceffectplayer.api.mix.IFetchResource;
import com.tencent.tcmediax.tceffectplayer.api.plugin.OnResourceClickListener;
import com.tencent.tcmediax.tceffectplayer.manager.AnimPluginManager;
import com.tencent.tcmediax.tceffectplayer.player2.PlayerUtils;
import com.tencent.tcmediax.tceffectplayer.render.BoxParser;
import com.tencent.tcmediax.utils.Log;

/**
 * 特效播放器接口：CombinedEffectPlayer、McVodPlayer 与 TEPGPlayerImpl 的共同约定。
 * Members a player has no use for default to doing nothing.
 */
public interface EffectPlayer {

    int startPlay(String url);

    /**
     * The entry TCEffectPlayer calls; UrlPlayerImpl applies the recorded settings here first.
     */
    default int play(String url) {
        // Returns startPlay's code unchanged, so overriding play is the only place to act before
        // every start.
        return startPlay(url);
    }

    void stopPlay(boolean clear);

    void pause();

    void resume();

    boolean isPlaying();

    void seekTo(long ms);

    default void seekProgress(float progress) {
        // Players without progress seeking only log a warning; nothing moves and the caller gets
        // no error code.
        Log.w("TCEffect", this + " seekProgress NOT support");
    }

    TCEffectConfig.AnimType getAnimType();

    void setConfig(TCEffectConfig config);

    default void setVideoMode(TCEffectPlayerConstant.VideoMode videoMode) {
    }

    void setLoopCount(int count);

    void setMute(boolean mute);

    void setRate(float rate);

    default void setDuration(long ms) {
    }

    default void setStartTime(long ms) {
    }

    void setRenderMode(int mode);

    void setRenderRotation(int degrees);

    void setPlayListener(ITCEffectPlayListener listener);

    default void setAudioFrameDataListener(ITCEffectAudioFrameDataListener listener) {
    }

    void setMixFetchResourceHandler(IFetchResource handler);

    void setMixOnResourceClickListener(OnResourceClickListener listener);

    void requestUpdateResource();

    AnimPluginManager getPluginManager();

    void setAnimView(TCEffectAnimView view);

    default TCEffectAnimView getAnimView() {
        return null;
    }

    default void setAvailableSurfaceTexture(SurfaceTexture surfaceTexture, int width, int height) {
    }

    default void onSurfaceSizeChanged(int width, int height) {
    }

    default void onSurfaceTextureDestroyed() {
    }

    default void onDetach() {
    }

    default BoxParser getConfigParser() {
        // Null means this player holds no parsed config box, so callers must check before using
        // it.
        return null;
    }

    default int getDuration() {
        return 0;
    }

    /**
     * OpenGL reserves texture name 0, so 0 here means no texture is rendered.
     */
    default int getRenderTextureId() {
        return 0;
    }

    default void setVolume(float volume) {
    }

    /**
     * Picks the player for an animation: TCMP4 plays on the PAG view, MP4 with codec type
     * TX_LITEAV_SDK through MediaCodec and the VOD SDK, any other MP4 (and an AUTO the url does
     * not resolve) through the system MediaPlayer with its fallbacks.
     */
    final class ImplFactory {

        private ImplFactory() {
        }

        public static EffectPlayer create(Context context, String url, TCEffectConfig config) {
            // A null config counts as AUTO, so the type then comes only from the url.
            TCEffectConfig.AnimType type = config == null ? TCEffectConfig.AnimType.AUTO
                    : config.getAnimType();
            if (type == TCEffectConfig.AnimType.AUTO) {
                type = PlayerUtils.detectAnimType(url);
            }
            if (type == TCEffectConfig.AnimType.TCMP4) {
                return new TEPGPlayerImpl(context);
            }
            // The codec type is checked only for non-TCMP4 types; with a null config this branch
            // is skipped, so the result is CombinedEffectPlayer.
            if (config != null && config.getCodecType() == TCEffectConfig.CodecType.TX_LITEAV_SDK) {
                return new McVodPlayer(context);
            }
            return new CombinedEffectPlayer(context);
        }
    }
}
