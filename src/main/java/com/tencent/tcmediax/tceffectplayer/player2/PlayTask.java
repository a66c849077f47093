package com.tencent.tcmediax.tceffectplayer.player2;

/**
 * A start posted to the main handler; a newer start sets {@link #cancelled} so that the older one does nothing.
 */
public abstract class PlayTask implements Runnable {
    public volatile boolean cancelled;
}
