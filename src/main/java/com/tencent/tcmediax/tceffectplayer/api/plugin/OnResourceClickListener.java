package com.tencent.tcmediax.tceffectplayer.api.plugin;

import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo.MixInfo.MixItem;

/**
 * Implemented by the app: hears taps on an editable layer of the animation.
 */
public interface OnResourceClickListener {
    void onClick(MixItem item);
}
