package com.tencent.tcmediax.tceffectplayer.plugin;

import android.view.MotionEvent;

import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo;
import com.tencent.tcmediax.tceffectplayer.api.mix.IFetchResource;
import com.tencent.tcmediax.tceffectplayer.api.plugin.OnResourceClickListener;
import com.tencent.tcmediax.tceffectplayer.mix.MixContext;

/**
 * A plugin of an animation player, held by its AnimPluginManager.
 */
public interface IAlphaAnimPlugin {

    /**
     * @return true when the touch was consumed
     */
    boolean onDispatchTouchEvent(MotionEvent event);

    void setMixFetchResourceHandler(IFetchResource handler);

    IFetchResource getMixFetchResourceHandler();

    void setMixOnResourceClickListener(OnResourceClickListener listener);

    TCEffectAnimInfo.MixInfo getMixInfo();

    /**
     * Asks the fetch handler again for every editable layer and puts the answers in.
     */
    void requestReloadResource();

    /**
     * The loaded TCMP4 file and its view; null for MP4.
     */
    void bindContext(MixContext context);

    void onDestroy();
}
