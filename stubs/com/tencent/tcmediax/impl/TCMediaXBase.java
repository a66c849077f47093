package com.tencent.tcmediax.impl;

import android.util.Log;

/**
 * Stand-in for the maker's licence check (com.tencent.tcmediax.impl.TCMediaXBase.BeautyController),
 * which is not part of this project. It refuses every feature: nothing may pass it.
 */
public class TCMediaXBase {

    public static class BeautyController {

        public static boolean isAuthorized(String feature) {
            Log.w("TCMediaXBase", "licence refused for feature: " + feature);
            return false;
        }
    }
}
