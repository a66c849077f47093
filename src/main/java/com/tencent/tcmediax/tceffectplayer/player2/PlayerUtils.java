package com.tencent.tcmediax.tceffectplayer.player2;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.tcmediax.tceffectplayer.api.TCEffectConfig;
import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo;
import com.tencent.tcmediax.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public final class PlayerUtils {

    private static final String TAG = "TCEffect.PlayerUtils";

    private PlayerUtils() {
    }

    /**
     * Log text of a config; accepts null.
     */
    public static String describe(TCEffectConfig config) {
        if (config == null) {
            return "null";
        }
        return "TCEffectConfig{animType=" + config.getAnimType() + ", codecType=" + config.getCodecType()
                + ", progressCallback=" + config.isEnableProgressCallback()
                + ", intervalMs=" + config.getProgressCallbackIntervalMs()
                + ", audioFrameCallback=" + config.isEnableAudioFrameCallback()
                + ", keepLastFrame=" + config.isKeepLastFrame() + "}";
    }

    /**
     * Resolves AUTO from the url: a ".tcmp4" or ".pag" suffix is TCMP4, a ".mp4" suffix or a local
     * file that starts with an ISO-BMFF "ftyp" box is MP4. Anything else, null and "" stay AUTO.
     */
    public static TCEffectConfig.AnimType detectAnimType(String url) {
        if (TextUtils.isEmpty(url)) {
            return TCEffectConfig.AnimType.AUTO;
        }
        String path = url.toLowerCase(Locale.ROOT);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        if (path.endsWith(".tcmp4") || path.endsWith(".pag")) {
            return TCEffectConfig.AnimType.TCMP4;
        }
        if (path.endsWith(".mp4")) {
            return TCEffectConfig.AnimType.MP4;
        }
        byte[] head = new byte[8];
        try (InputStream in = new FileInputStream(url)) {
            if (in.read(head) == 8 && head[4] == 'f' && head[5] == 't' && head[6] == 'y' && head[7] == 'p') {
                return TCEffectConfig.AnimType.MP4;
            }
        } catch (IOException e) {
            Log.d(TAG, "detectAnimType can not read " + url + ": " + e);
        }
        return TCEffectConfig.AnimType.AUTO;
    }

    /**
     * The parse parameters the config gives: the config itself, or the default one; never null.
     */
    public static TCEffectConfig buildParseParams(TCEffectConfig config) {
        return config != null ? config : PlayerRecord.DEFAULT_CONFIG;
    }

    /**
     * True when the last frame stays on screen at the end of play; false without a config.
     */
    public static boolean keepsLastFrame(TCEffectConfig config) {
        return config != null && config.isKeepLastFrame();
    }

    public static class EventBundles {
        /**
         * The message of an error event, under "EVT_PARAM1".
         */
        public static Bundle ofMessage(String msg) {
            Bundle bundle = new Bundle();
            bundle.putString("EVT_PARAM1", msg);
            return bundle;
        }
    }

    public static class AnimInfoBundles {

        /**
         * The info under "EVT_PARAM1", as event 200004 carries it.
         */
        public static Bundle toBundle(TCEffectAnimInfo info) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("EVT_PARAM1", info);
            return bundle;
        }

        /**
         * Log text of an info; accepts null.
         */
        public static String toJsonString(TCEffectAnimInfo info) {
            if (info == null) {
                return "null";
            }
            try {
                JSONObject jo = new JSONObject().put("type", info.type).put("duration", info.duration)
                        .put("width", info.width).put("height", info.height).put("frameRate", info.frameRate);
                if (info.mixInfo != null) {
                    jo.put("mixInfo", new JSONObject().put("texts", toJson(info.mixInfo.textItems))
                            .put("images", toJson(info.mixInfo.imageItems)));
                }
                return jo.toString();
            } catch (JSONException e) {
                return String.valueOf(e);
            }
        }

        private static JSONArray toJson(List<TCEffectAnimInfo.MixInfo.MixItem> items) throws JSONException {
            JSONArray array = new JSONArray();
            if (items != null) {
                for (TCEffectAnimInfo.MixInfo.MixItem item : items) {
                    array.put(new JSONObject().put("id", item.id).put("tag", item.tag).put("text", item.text));
                }
            }
            return array;
        }
    }
}
