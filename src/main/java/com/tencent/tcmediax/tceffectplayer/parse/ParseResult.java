package com.tencent.tcmediax.tceffectplayer.parse;

/**
 * The outcome of reading a config box: a result code (OK on success) and the JSON text.
 */
public class ParseResult {

    public final int retCode;
    private final String jsonStr;

    public ParseResult(int retCode, String jsonStr) {
        this.retCode = retCode;
        this.jsonStr = jsonStr;
    }

    public String getJsonStr() {
        return jsonStr;
    }
}
