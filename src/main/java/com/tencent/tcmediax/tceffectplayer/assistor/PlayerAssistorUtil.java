/*
 * Non-instantiable holder of destroy, which writes the given assistor to the info log under its
 * tag.
 */
package com.tencent.tcmediax.tceffectplayer.assistor;

import com.tencent.tcmediax.utils.Log;

public final class PlayerAssistorUtil {

    private PlayerAssistorUtil() {
    }

    public static void destroy(PlayerAssistor assistor) {
        Log.i("TCEffect.Assistor", "destroy " + assistor);
    }
}
