package com.tencent.libtcpag;

import android.graphics.RectF;

/**
 * Stand-in for the PAG renderer's layer (com.tencent.libtcpag, the maker's PAG renderer, which
 * can't be had). A layer of a description file (see PAGFile): its length and its bounds in the
 * composition's pixels. It draws nothing.
 */
public class PAGLayer {
    /** Microseconds. */
    long duration;
    final RectF bounds;

    PAGLayer(long duration, RectF bounds) {
        this.duration = duration;
        this.bounds = bounds;
    }

    /** Length in microseconds; for a file, the stretched length after setDuration. */
    public long duration() {
        return duration;
    }

    public RectF getBounds() {
        return new RectF(bounds);
    }
}
