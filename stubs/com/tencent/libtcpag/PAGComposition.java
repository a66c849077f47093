package com.tencent.libtcpag;

import android.graphics.RectF;

/**
 * Stand-in for the PAG renderer's composition (com.tencent.libtcpag, the maker's PAG renderer,
 * which can't be had): a layer with a size in pixels and a frame rate.
 */
public class PAGComposition extends PAGLayer {
    final int width;
    final int height;
    /** Frames per second; PAGImageView's clock runs at this rate. */
    final float frameRate;

    PAGComposition(int width, int height, float frameRate, long duration) {
        super(duration, new RectF(0, 0, width, height));
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
