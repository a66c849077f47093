package com.tencent.tcmediax.tceffectplayer.view;

import android.graphics.SurfaceTexture;

import com.tencent.tcmediax.tceffectplayer.render.AnimJsonParser;

/**
 * Draws a frame that carries colour and alpha side by side: the colour comes from the config's
 * colour area, the alpha from the red channel of its alpha area. Without areas in the config the
 * left half is colour and the right half alpha.
 */
public class SplitMixRender extends MixRender {

    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "varying vec2 vAlphaCoord;\n"
            + "void main() {\n"
            + "    float alpha = texture2D(sTexture, vAlphaCoord).r;\n"
            + "    gl_FragColor = vec4(texture2D(sTexture, vTexCoord).rgb * alpha, alpha);\n"
            + "}\n";

    public SplitMixRender(SurfaceTexture surfaceTexture, int width, int height, MixRenderListener listener) {
        super(surfaceTexture, width, height, listener);
    }

    @Override
    protected String fragmentShader() {
        return FRAGMENT_SHADER;
    }

    @Override
    protected int[] colorArea(int frameWidth, int frameHeight) {
        final AnimJsonParser parser = animParser;
        if (parser != null && parser.rgbFrame != null && parser.alphaFrame != null) {
            return parser.rgbFrame;
        }
        return new int[]{0, 0, frameWidth / 2, frameHeight};
    }

    @Override
    protected int[] alphaArea(int frameWidth, int frameHeight) {
        final AnimJsonParser parser = animParser;
        if (parser != null && parser.rgbFrame != null && parser.alphaFrame != null) {
            return parser.alphaFrame;
        }
        return new int[]{frameWidth / 2, 0, frameWidth - frameWidth / 2, frameHeight};
    }
}
