package com.tencent.tcmediax.utils;

/**
 * The SDK's log facade; hands every line to android.util.Log.
 */
public final class Log {

    private Log() {
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static String getStackTraceString(Throwable t) {
        return android.util.Log.getStackTraceString(t);
    }
}
