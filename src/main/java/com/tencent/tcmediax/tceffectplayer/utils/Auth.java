package com.tencent.tcmediax.tceffectplayer.utils;

/**
 * Read before each licence check so that this class is initialised first. Set in a static block,
 * so reading it is not folded into a constant.
 */
public final class Auth {

    public static final int state;

    static {
        state = 0;
    }

    private Auth() {
    }
}
