package com.tencent.tcmediax.tceffectplayer.common;

import com.tencent.tcmediax.utils.Log;

public final class ThrowableLogger {

    private ThrowableLogger() {
    }

    /**
     * Logs prefix and detail at error level, followed by the stack trace of t. Never rethrows.
     */
    public static void log(Throwable t, String prefix, Object detail, String tag) {
        Log.e(tag, prefix + detail + "\n" + Log.getStackTraceString(t));
    }
}
