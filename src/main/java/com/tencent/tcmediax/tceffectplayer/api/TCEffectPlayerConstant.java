package com.tencent.tcmediax.tceffectplayer.api;

public class TCEffectPlayerConstant {

    public static final int OK = 0;

    /**
     * The tag of every TCMP4 mix item; MP4 items carry their layer's value instead.
     */
    public static final String TAG_TPEG = "tpeg";

    public enum VideoMode {
        VIDEO_MODE_NONE, VIDEO_MODE_SPLIT_HORIZONTAL, VIDEO_MODE_SPLIT_HORIZONTAL_REVERSE
    }

    public enum ScaleType {
        FIT_XY, FIT_CENTER, CENTER_CROP
    }
}
