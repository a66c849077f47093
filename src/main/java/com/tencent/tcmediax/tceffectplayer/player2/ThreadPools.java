package com.tencent.tcmediax.tceffectplayer.player2;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One shared background pool, for loading files off the main thread.
 */
public class ThreadPools {

    public static class Holder {
        public static final ThreadPools INSTANCE = new ThreadPools();
    }

    public final Executor executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "TCEffect-pool");
        thread.setDaemon(true);
        return thread;
    });
}
