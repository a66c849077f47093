package com.tencent.tcmediax.tceffectplayer.api.mix;

import android.graphics.Bitmap;

import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo.MixInfo.MixItem;

/**
 * Implemented by the app: gives the content of each editable layer of the animation.
 */
public interface IFetchResource {
    /**
     * @return the image for an "img" layer, or null to leave it as it is
     */
    Bitmap fetchImage(MixItem item);

    /**
     * @return the text for a "txt" layer, or null to leave it as it is
     */
    String fetchText(MixItem item);
}
