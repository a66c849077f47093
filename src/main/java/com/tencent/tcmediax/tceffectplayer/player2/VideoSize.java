package com.tencent.tcmediax.tceffectplayer.player2;

/**
 * The size of the video a view shows; written in place by its owner.
 */
public class VideoSize {
    public int width;
    public int height;
}
