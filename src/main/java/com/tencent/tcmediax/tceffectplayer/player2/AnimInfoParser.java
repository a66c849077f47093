/*
 * Static helpers that build an effect's mix info from its JSON "src" layer list and read a video's
 * duration from file metadata. parseMixInfo returns null on JSON errors, and parseVideoDuration
 * returns 0 on any failure.
 */
package com.tencent.tcmediax.tceffectplayer.player2;

import android.media.MediaMetadataRetriever;

import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo;
import com.tencent.tcmediax.tceffectplayer.mix.LayerInfo;
import com.tencent.tcmediax.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimInfoParser {

    public static final int NONE;

    static {
        // Loading the native library when the class first initializes means any use of this class
        // fails with an UnsatisfiedLinkError if the library is absent.
        NONE = 0;
        System.loadLibrary("TCEffectPlayer");
    }

    public static TCEffectAnimInfo.MixInfo parseMixInfo(JSONObject jsonObj) {
        TCEffectAnimInfo.MixInfo mixInfo = null;
        try {
            // Layers are keyed by their key, so a later layer with a duplicate key replaces an
            // earlier one. Layers of type "unknown" are skipped.
            Map<String, LayerInfo> layersByKey = new HashMap<>();
            JSONArray srcJsonArr = jsonObj.getJSONArray("src");
            for (int i = 0, length = srcJsonArr.length(); i < length; i++) {
                JSONObject layerJson = srcJsonArr.getJSONObject(i);
                if (layerJson != null) {
                    LayerInfo layer = new LayerInfo(layerJson);
                    if (!layer.type.equals("unknown")) {
                        layersByKey.put(layer.key, layer);
                    }
                }
            }
            if (!layersByKey.isEmpty()) {
                List<TCEffectAnimInfo.MixInfo.MixItem> imgList = null;
                List<TCEffectAnimInfo.MixInfo.MixItem> txtList = null;
                // Iteration follows HashMap order, so items are not listed in the order of the
                // source array.
                for (LayerInfo layerInfo : layersByKey.values()) {
                    if (layerInfo.type.equals("img")) {
                        if (imgList == null) {
                            imgList = new ArrayList<>();
                        }
                        imgList.add(new TCEffectAnimInfo.MixInfo.MixItem(layerInfo.key, layerInfo.value, ""));
                    } else if (layerInfo.type.equals("txt")) {
                        if (txtList == null) {
                            txtList = new ArrayList<>();
                        }
                        txtList.add(new TCEffectAnimInfo.MixInfo.MixItem(layerInfo.key, layerInfo.value, layerInfo.text));
                    }
                }
                // A list stays null when no layer has its type, and the result stays null when
                // neither type appears. Layers of other types add nothing.
                if (txtList != null || imgList != null) {
                    mixInfo = new TCEffectAnimInfo.MixInfo(txtList, imgList);
                }
            }
        } catch (JSONException e) {
            // Any JSON error, such as a missing "src" array, discards every parsed layer and
            // returns null.
            Log.e("TCEffect.AnimInfoPre", "parseMP4AnimInfo getMP4MixInfo with err , no mixInfo : " + e.getMessage());
        }
        return mixInfo;
    }

    /**
     * Returns the duration in milliseconds. Missing metadata makes parseLong throw, and the catch
     * returns 0. The retriever is released in every case.
     */
    public static long parseVideoDuration(String filePath) {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(filePath);
            String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return Long.parseLong(duration);
        } catch (Throwable err) {
            Log.e("TCEffect.AnimInfoPre", "parseMP4AnimInfo getMP4VideoDuration with err:" + err.getMessage());
            return 0;
        } finally {
            try {
                metaRetriever.release();
            } catch (Throwable ignored) {
            }
        }
    }
}
