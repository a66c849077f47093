package com.tencent.tcmediax.tceffectplayer.render;

import com.tencent.tcmediax.tceffectplayer.api.TCEffectPlayerConstant;
import com.tencent.tcmediax.tceffectplayer.mix.LayerInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The animation config of an MP4 effect file, read from the JSON of its vapc/vapt box.
 */
public class AnimJsonParser {

    /** Size of the animation as shown. */
    public int width;
    public int height;
    /** Size of the whole decoded video; the areas below are in its pixels. */
    public int videoWidth;
    public int videoHeight;
    public int frameRate;
    public int frameCount;
    /** {x, y, w, h} of the colour and alpha areas in the video frame; alphaFrame is null without alpha. */
    public volatile int[] rgbFrame;
    public volatile int[] alphaFrame;
    /** True when the frame holds a separate alpha area beside the colour area. */
    public boolean hasSplit;
    /** SPLIT_HORIZONTAL for alpha right of colour, SPLIT_HORIZONTAL_REVERSE for alpha left of it, else NONE. */
    public TCEffectPlayerConstant.VideoMode videoMode = TCEffectPlayerConstant.VideoMode.VIDEO_MODE_NONE;
    /** The "img" and "txt" entries of "src". */
    public final List<LayerInfo> layers = new ArrayList<>();

    public void parse(JSONObject json) throws JSONException {
        width = json.getInt("width");
        height = json.getInt("height");
        if (width <= 0 || height <= 0) {
            throw new JSONException("bad animation size " + width + "x" + height);
        }
        frameRate = json.optInt("fps");
        frameCount = json.optInt("frameCount");
        videoWidth = json.optInt("videoWidth", width);
        videoHeight = json.optInt("videoHeight", height);
        int[] rgb = LayerInfo.readRect(json.optJSONArray("rgbFrame"));
        rgbFrame = rgb != null ? rgb : new int[]{0, 0, videoWidth, videoHeight};
        alphaFrame = LayerInfo.readRect(json.optJSONArray("alphaFrame"));

        int[] c = rgbFrame, a = alphaFrame;
        hasSplit = a != null && !Arrays.equals(a, c);
        if (hasSplit && a[0] >= c[0] + c[2]) {
            videoMode = TCEffectPlayerConstant.VideoMode.VIDEO_MODE_SPLIT_HORIZONTAL;
        } else if (hasSplit && a[0] + a[2] <= c[0]) {
            videoMode = TCEffectPlayerConstant.VideoMode.VIDEO_MODE_SPLIT_HORIZONTAL_REVERSE;
        } else {
            videoMode = TCEffectPlayerConstant.VideoMode.VIDEO_MODE_NONE;
        }

        layers.clear();
        // a later entry with the same key replaces an earlier one, in the earlier one's place
        Map<String, LayerInfo> byKey = new LinkedHashMap<>();
        JSONArray src = json.optJSONArray("src");
        for (int i = 0; src != null && i < src.length(); i++) {
            LayerInfo layer = new LayerInfo(src.getJSONObject(i));
            if (!layer.type.equals("unknown")) {
                byKey.put(layer.key, layer);
            }
        }
        layers.addAll(byKey.values());
    }

    @Override
    public String toString() {
        return "AnimJsonParser[" + width + "x" + height + ", video " + videoWidth + "x" + videoHeight
                + ", fps " + frameRate + ", frames " + frameCount + ", " + videoMode
                + ", rgb " + Arrays.toString(rgbFrame) + ", alpha " + Arrays.toString(alphaFrame)
                + ", layers " + layers.size() + "]";
    }
}
