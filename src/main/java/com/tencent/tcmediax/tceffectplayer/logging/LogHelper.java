package com.tencent.tcmediax.tceffectplayer.logging;

import com.tencent.tcmediax.utils.Log;

public final class LogHelper {

    private LogHelper() {
    }

    /**
     * Appends value to the prefix and logs the line at info level under tag.
     */
    public static void log(StringBuilder prefix, Object value, String tag) {
        Log.i(tag, prefix.append(value).toString());
    }
}
