/*
 * Stand-in for the Tommy VOD SDK (com.tommy.rtmp), which is not available to this project. It
 * replaces the SDK's play config. Own code, written from what VodPlayerReflect asks of it.
 */
package com.tommy.rtmp;

import java.util.Map;

public class IXVodPlayConfig {

    private Map<?, ?> extInfo;

    public IXVodPlayConfig() {
    }

    /** Extra switches; "120" → true asks the player for decoded audio frames. */
    public void setExtInfo(Map extInfo) {
        this.extInfo = extInfo;
    }

    boolean isAudioFrameWanted() {
        return extInfo != null && Boolean.TRUE.equals(extInfo.get("120"));
    }
}
