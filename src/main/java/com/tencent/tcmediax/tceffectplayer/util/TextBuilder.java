/*
 * Static helper that returns a new StringBuilder starting with the given text.
 */
package com.tencent.tcmediax.tceffectplayer.util;

public final class TextBuilder {

    private TextBuilder() {
    }

    public static StringBuilder create(String start) {
        return new StringBuilder(start);
    }
}
