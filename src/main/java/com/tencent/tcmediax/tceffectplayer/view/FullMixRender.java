package com.tencent.tcmediax.tceffectplayer.view;

import android.graphics.SurfaceTexture;

/**
 * Draws the decoded frame as it is, with its own alpha.
 */
public class FullMixRender extends MixRender {

    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";

    public FullMixRender(SurfaceTexture surfaceTexture, int width, int height, MixRenderListener listener) {
        super(surfaceTexture, width, height, listener);
    }

    @Override
    protected String fragmentShader() {
        return FRAGMENT_SHADER;
    }

    @Override
    protected int[] colorArea(int frameWidth, int frameHeight) {
        return new int[]{0, 0, frameWidth, frameHeight};
    }

    @Override
    protected int[] alphaArea(int frameWidth, int frameHeight) {
        return colorArea(frameWidth, frameHeight);
    }
}
