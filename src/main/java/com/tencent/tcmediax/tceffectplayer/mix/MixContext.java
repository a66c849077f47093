package com.tencent.tcmediax.tceffectplayer.mix;

import android.graphics.Bitmap;

import com.tencent.libtcpag.PAGFile;
import com.tencent.libtcpag.PAGText;
import com.tencent.tcmediax.tceffectplayer.player2.EffectImageView;

/**
 * What the mix plugin gets for a loaded TCMP4 animation: the file with its editable layers
 * (numTexts/numImages, getTextData, getLayersByEditableIndex and their bounds) and the view that
 * shows it. Editable indexes are the MixItem ids, counted per kind from 0.
 */
public class MixContext {
    public final PAGFile pagFile;
    public EffectImageView imageView;

    public MixContext(PAGFile pagFile) {
        this.pagFile = pagFile;
    }

    /** Puts a text into the editable text layer index; null brings back its default text. */
    public void replaceText(int index, String text) {
        PAGText data = null;
        if (text != null) {
            data = new PAGText();
            data.text = text;
        }
        pagFile.replaceText(index, data);
    }

    /** Puts an image into the editable image layer index; null empties it. */
    public void replaceImage(int index, Bitmap image) {
        pagFile.replaceImage(index, image);
    }
}
