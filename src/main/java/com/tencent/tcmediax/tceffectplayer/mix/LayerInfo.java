package com.tencent.tcmediax.tceffectplayer.mix;

import com.tencent.libtcpag.PAGLayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One editable layer of an animation: an "img" or "txt" entry of the MP4 config's "src" list, or
 * an editable image or text of a TCMP4 file.
 */
public class LayerInfo {

    /** "img", "txt", or "unknown" for any other type; never null. */
    public String type;
    public String key;
    public String value;
    public String text;
    /** {x, y, w, h} of the layer in animation pixels, y downwards; null when the entry has none. */
    public int[] frame;
    /** The TCMP4 layers behind this editable index. */
    public PAGLayer[] layers;

    private LayerInfo() {
    }

    /** Reads one "src" entry; "key" is required. */
    public LayerInfo(JSONObject json) throws JSONException {
        key = json.getString("key");
        String t = json.optString("type");
        type = "img".equals(t) || "txt".equals(t) ? t : "unknown";
        value = json.optString("value");
        text = json.optString("text");
        frame = readRect(json.optJSONArray("frame"));
    }

    public static LayerInfo create(String id, String type) {
        LayerInfo layerInfo = new LayerInfo();
        layerInfo.key = id;
        layerInfo.type = type;
        return layerInfo;
    }

    /** {x, y, w, h} from a JSON array of four numbers; null when absent. */
    public static int[] readRect(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        if (array.length() != 4) {
            throw new JSONException("an area needs [x, y, w, h]: " + array);
        }
        return new int[]{array.getInt(0), array.getInt(1), array.getInt(2), array.getInt(3)};
    }
}
