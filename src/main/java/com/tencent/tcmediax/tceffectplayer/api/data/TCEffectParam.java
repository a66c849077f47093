package com.tencent.tcmediax.tceffectplayer.api.data;

/**
 * An effect sent to the light game. playMode says when a queued effect fires: 0 at the end of
 * the video, 1 near its end, 2 at its start.
 */
public class TCEffectParam {

    public int playMode;
    /**
     * With playMode 1 on videos over 2000 ms: how many ms before the end the effect fires.
     */
    public int advancedPlaybackTimeBeforePlayEnd;

    @Override
    public String toString() {
        return "TCEffectParam{playMode=" + playMode + ", advancedPlaybackTimeBeforePlayEnd="
                + advancedPlaybackTimeBeforePlayEnd + "}";
    }
}
