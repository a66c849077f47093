package com.tencent.tcmediax.tceffectplayer.player2;

import com.tencent.tcmediax.tceffectplayer.api.ITCEffectAudioFrameDataListener;
import com.tencent.tcmediax.tceffectplayer.api.ITCEffectPlayListener;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectAnimView;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectConfig;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectPlayerConstant;
import com.tencent.tcmediax.tceffectplayer.api.mix.IFetchResource;
import com.tencent.tcmediax.tceffectplayer.api.plugin.OnResourceClickListener;

/**
 * What the app set on a TCEffectPlayer, applied again to every player it builds. A null
 * RecordValue means never set.
 */
public class PlayerRecord {

    /**
     * The config used while the app has set none. Compared by identity.
     */
    public static final TCEffectConfig DEFAULT_CONFIG = new TCEffectConfig();

    public static class RecordValue<T> {
        public T value;

        public RecordValue(T value) {
            this.value = value;
        }
    }

    public TCEffectConfig config;
    public TCEffectAnimView animView;
    public RecordValue<ITCEffectAudioFrameDataListener> audioFrameDataListener;
    public RecordValue<Long> duration;
    public RecordValue<IFetchResource> fetchResourceHandler;
    public RecordValue<Integer> loopCount;
    public RecordValue<Boolean> mute;
    public RecordValue<ITCEffectPlayListener> playListener;
    public RecordValue<Float> rate;
    public RecordValue<Integer> renderMode;
    public RecordValue<OnResourceClickListener> resourceClickListener;
    public RecordValue<Integer> rotation;
    public RecordValue<Long> startTime;
    public RecordValue<TCEffectPlayerConstant.VideoMode> videoMode;

    /**
     * @return the config set, or DEFAULT_CONFIG; never null
     */
    public TCEffectConfig getConfig() {
        return config != null ? config : DEFAULT_CONFIG;
    }
}
