package com.tencent.tcmediax.tceffectplayer.vodsdk;

/**
 * The Ten SDK, used when the Tommy SDK is absent. The code hides the Ten SDK's class names; they
 * are not decoded here, so this provider never finds that SDK and every load by its names fails,
 * which VodPlayerReflect logs. The names of its config and listener classes are not known.
 */
public class TenSdkProvider implements SdkProvider {

    private static final String PLAYER_CLASS = "Y29tLnRlbmNlbnQucnRtcC5UWFZvZFBsYXllcg==";

    /**
     * Returns the hidden name as it is: no decoding is done, so no class of that name loads.
     */
    public static String decode(String hidden) {
        return hidden;
    }

    @Override
    public String getPlayerClassName() {
        return decode(PLAYER_CLASS);
    }

    @Override
    public String getConfigClassName() {
        return null;
    }

    @Override
    public String getListenerClassName() {
        return null;
    }

    @Override
    public String getAudioFrameListenerClassName() {
        return null;
    }

    @Override
    public Object createAudioFrameListener(SdkAudioFrameListener listener) {
        return null;
    }
}
