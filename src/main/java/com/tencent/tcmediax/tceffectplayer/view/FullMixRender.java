package com.tencent.tcmediax.tceffectplayer.view;

import android.graphics.SurfaceTexture;

import com.tencent.tcmediax.tceffectplayer.render.AnimJsonParser;

/**
 * Draws the decoded frame as it is, with its own alpha. A frame whose config has a split (such as
 * alpha left of colour) is drawn by its areas, as {@link SplitMixRender} draws it.
 */
public class FullMixRender extends SplitMixRender {

    // Without a split both areas are the whole frame, so both coordinates are equal and the frame
    // keeps its own alpha.
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "varying vec2 vAlphaCoord;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(sTexture, vTexCoord);\n"
            + "    float alpha = texture2D(sTexture, vAlphaCoord).r;\n"
            + "    gl_FragColor = vAlphaCoord == vTexCoord ? color : vec4(color.rgb * alpha, alpha);\n"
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
        return hasSplit() ? super.colorArea(frameWidth, frameHeight) : new int[]{0, 0, frameWidth, frameHeight};
    }

    @Override
    protected int[] alphaArea(int frameWidth, int frameHeight) {
        return hasSplit() ? super.alphaArea(frameWidth, frameHeight) : colorArea(frameWidth, frameHeight);
    }

    private boolean hasSplit() {
        final AnimJsonParser parser = animParser;
        return parser != null && parser.hasSplit;
    }
}
