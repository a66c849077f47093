package com.tencent.tcmediax.tceffectplayer.parse;

import com.tencent.tcmediax.tceffectplayer.api.TCEffectConfig;
import com.tencent.tcmediax.tceffectplayer.api.TCEffectPlayerConstant;
import com.tencent.tcmediax.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the content of a "vapc" or "vapt" box: both carry the animation config as JSON text.
 */
public class VapcParse {
    private static final String TAG = "TCEffect.VapcParse";

    /** The file has no vapc/vapt box. */
    public static final int ERR_NO_CONFIG = -10004;
    /** The box content is not a JSON object, or a required key is missing or wrong. */
    public static final int ERR_BAD_CONFIG = -10005;

    public static ParseResult parse(String boxType, String boxContent, TCEffectConfig params) {
        if (!"vapc".equals(boxType) && !"vapt".equals(boxType)) {
            return new ParseResult(ERR_NO_CONFIG, null);
        }
        try {
            // Padding after the JSON text (spaces or NUL bytes) is allowed.
            String json = boxContent.replace('\0', ' ').trim();
            new JSONObject(json);
            return new ParseResult(TCEffectPlayerConstant.OK, json);
        } catch (JSONException e) {
            Log.e(TAG, "parse " + boxType + " failed: " + e.getMessage());
            return new ParseResult(ERR_BAD_CONFIG, null);
        }
    }
}
