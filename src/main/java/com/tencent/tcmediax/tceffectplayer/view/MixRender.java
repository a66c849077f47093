/*
 * All EGL and GL work runs on one render thread. The constructor posts init, which builds an EGL
 * window surface over the view's SurfaceTexture, compiles the frame and layer programs and hands a
 * decoder-facing Surface to onRenderReady. Each decoded frame then reaches onFrameAvailable, which
 * samples colour and alpha from areas the subclass picks, fits the animation into the view, blends
 * app-supplied image and text layers over it and swaps. Other threads either write volatile fields
 * that are read once per frame or post tasks to the same handler, which keeps those tasks in order
 * with frames. A failure stops drawing, and release tears everything down on that thread.
 */
package com.tencent.tcmediax.tceffectplayer.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.tencent.tcmediax.tceffectplayer.api.data.TCEffectAnimInfo.MixInfo.MixItem;
import com.tencent.tcmediax.tceffectplayer.api.mix.IFetchResource;
import com.tencent.tcmediax.tceffectplayer.manager.AnimPluginManager;
import com.tencent.tcmediax.tceffectplayer.mix.LayerInfo;
import com.tencent.tcmediax.tceffectplayer.render.AnimJsonParser;
import com.tencent.tcmediax.utils.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the frames a decoder writes into {@link #getSurface()} onto the view's SurfaceTexture, with
 * alpha, on its own GL thread. Subclasses say where colour and alpha are sampled in the frame.
 */
public abstract class MixRender implements SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = "TCEffect.MixRender";

    public interface MixRenderListener {
        /** The decoders write into this surface. Runs on the render thread. */
        void onRenderReady(Surface surface);

        /** Frames drawn in this loop / frames of the animation. */
        default void onProgress(float videoProgress) {
        }

        /** An EGL/GL call failed; the render draws nothing more. Runs on the render thread. */
        default void onRenderError(String errorMsg) {
        }
    }

    /** Applies a decoded frame size on the render thread. */
    public static class RenderSizeTask implements Runnable {
        private final MixRender render;
        private final int width;
        private final int height;

        public RenderSizeTask(MixRender render, int width, int height) {
            this.render = render;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            // Only stores the size for the next frame callback to read; running on the render
            // thread keeps the change in order with frame callbacks already queued there.
            render.onVideoSizeChanged(width, height);
        }
    }

    /**
     * Both programs share this shader: positions pass through, and uTexMatrix (the SurfaceTexture
     * transform for frames, IDENTITY for layers) maps both coordinate sets before interpolation.
     */
    private static final String VERTEX_SHADER = "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "attribute vec4 aAlphaCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "varying vec2 vAlphaCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "    vAlphaCoord = (uTexMatrix * aAlphaCoord).xy;\n"
            + "}\n";

    /**
     * Layers are plain 2D textures drawn as they are; vAlphaCoord is not read here.
     */
    private static final String LAYER_FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform sampler2D sTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";

    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    public final SurfaceTexture surfaceTexture;
    public final Handler handler;
    /**
     * Read only when layers are uploaded; until it is set, no layer content is fetched.
     */
    public volatile AnimPluginManager pluginManager;

    private final HandlerThread renderThread;
    private final MixRenderListener listener;

    /**
     * These are written from any thread and read on the render thread once per frame. A value of 0
     * means unknown, which falls back to whole-view or whole-texture mapping.
     */
    private volatile int surfaceWidth;
    private volatile int surfaceHeight;
    private volatile int videoWidth;
    private volatile int videoHeight;
    /**
     * Can be replaced from any thread; readers copy it to a local first so that one frame sees a
     * single config.
     */
    protected volatile AnimJsonParser animParser;

    /**
     * EGL handles stay at their NO_ sentinels until the matching init step succeeds; clear and
     * releaseGl test them to know how far setup got.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private Surface outputSurface;
    private SurfaceTexture inputTexture;
    private volatile Surface inputSurface;
    /**
     * Volatile because getTextureId may be called off the render thread; 0 means none yet or
     * released.
     */
    private volatile int textureId;
    private int frameProgram;
    private int layerProgram;
    private final float[] texMatrix = new float[16];
    /**
     * Each entry is {texture, x, y, w, h}, with x, y, w and h in animation pixels and y growing
     * downwards; only the render thread touches this list.
     */
    private final List<int[]> layerTextures = new ArrayList<>();
    /**
     * Starts true so the first frame uploads layers; later it is set only by tasks posted to
     * handler, so no lock is needed.
     */
    private boolean layersDirty = true;
    /**
     * Used only on the render thread; once true, frame callbacks and clear do nothing.
     */
    private boolean failed;
    /**
     * Counts frames swapped since the last onLoopStart and drives onProgress.
     */
    private int frameIndex;

    public MixRender(SurfaceTexture surfaceTexture, int width, int height, MixRenderListener listener) {
        this.surfaceTexture = surfaceTexture;
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        this.listener = listener;
        renderThread = new HandlerThread("TCEffectMixRender");
        renderThread.start();
        handler = new Handler(renderThread.getLooper());
        // init must run on the render thread so that the EGL context is current there for every
        // later task; the constructor returns before init finishes.
        handler.post(() -> {
            try {
                init();
            } catch (RuntimeException e) {
                // e.g. Surface.OutOfResourcesException when the view's texture is already abandoned
                fail("init: " + e);
            }
        });
    }

    /** The fragment shader; it samples vTexCoord (colour) and vAlphaCoord (alpha) from sTexture. */
    protected abstract String fragmentShader();

    /** {x, y, w, h} of the colour area in the decoded frame of the given size. */
    protected abstract int[] colorArea(int frameWidth, int frameHeight);

    /** {x, y, w, h} of the alpha area in the decoded frame of the given size. */
    protected abstract int[] alphaArea(int frameWidth, int frameHeight);

    /** The decoder-side surface, or null until onRenderReady and after release. */
    public Surface getSurface() {
        return inputSurface;
    }

    public int getTextureId() {
        return textureId;
    }

    /** Animation length in ms from the config, 0 when unknown. */
    public int getDuration() {
        // Example: 90 frames at 30 fps gives 90 * 1000 / 30 = 3000 ms. The long product avoids int
        // overflow, and a non-positive rate returns 0 instead of dividing by it.
        final AnimJsonParser parser = animParser;
        if (parser == null || parser.frameRate <= 0) {
            return 0;
        }
        return (int) (parser.frameCount * 1000L / parser.frameRate);
    }

    public void setAnimParser(AnimJsonParser animParser) {
        this.animParser = animParser;
        // The config is stored at once so the next frame uses its areas, while the layer re-upload
        // is posted so that it happens on the render thread.
        handler.post(() -> layersDirty = true);
    }

    public void onVideoSizeChanged(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public void onSurfaceSizeChanged(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    /** A new loop begins: frames are counted from 0 again. */
    public void onLoopStart() {
        // Posted so the reset lands in order with frame callbacks on the render thread.
        handler.post(() -> frameIndex = 0);
    }

    /** Fetches the layer contents again through the mix plugin's handler before the next frame. */
    public void updateResource() {
        handler.post(() -> layersDirty = true);
    }

    /** Blanks the output: the last frame goes. */
    public void clear() {
        handler.post(() -> {
            // There is nothing to clear before init has created the window surface, after a
            // failure or after release.
            if (failed || eglSurface == EGL14.EGL_NO_SURFACE) {
                return;
            }
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (!EGL14.eglSwapBuffers(eglDisplay, eglSurface)) {
                fail("eglSwapBuffers");
            }
        });
    }

    /** Frees the surfaces and GL objects on the render thread, then ends the thread. */
    public void release() {
        handler.post(() -> {
            Log.i(TAG, this + " release");
            releaseGl();
            renderThread.quitSafely();
        });
    }

    /**
     * Largest rectangle of the content's aspect inside the view, centred: {x, y, w, h}. The whole
     * view when either size is unknown.
     */
    public static int[] fitViewport(int viewWidth, int viewHeight, int contentWidth, int contentHeight) {
        // Example: a 1000x1000 view and 500x1000 content give h = 2000, which is too tall, so h =
        // 1000 and w = 500, centred at {250, 0, 500, 1000}. The long products avoid overflow.
        if (contentWidth <= 0 || contentHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return new int[]{0, 0, viewWidth, viewHeight};
        }
        int w = viewWidth;
        int h = (int) ((long) viewWidth * contentHeight / contentWidth);
        if (h > viewHeight) {
            h = viewHeight;
            w = (int) ((long) viewHeight * contentWidth / contentHeight);
        }
        return new int[]{(viewWidth - w) / 2, (viewHeight - h) / 2, w, h};
    }

    /**
     * Each step reports through fail and returns on error, which leaves later handles at their
     * sentinels, so onRenderReady is called only when every step succeeded.
     */
    private void init() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            fail("eglGetDisplay");
            return;
        }
        // eglInitialize writes the major and minor version into offsets 0 and 1; they are not used
        // further.
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            fail("eglInitialize");
            return;
        }
        // An 8-bit alpha channel is requested so the output surface keeps the per-pixel alpha the
        // shaders write.
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] <= 0 || configs[0] == null) {
            fail("eglChooseConfig");
            return;
        }
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            eglContext = EGL14.EGL_NO_CONTEXT;
            fail("eglCreateContext");
            return;
        }
        // The view's SurfaceTexture becomes the EGL window target; releaseGl releases this Surface
        // after destroying the EGL surface.
        outputSurface = new Surface(surfaceTexture);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], outputSurface,
                new int[]{EGL14.EGL_NONE}, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            eglSurface = EGL14.EGL_NO_SURFACE;
            fail("eglCreateWindowSurface");
            return;
        }
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            fail("eglMakeCurrent");
            return;
        }
        frameProgram = createProgram(fragmentShader());
        // The layer program is built only if the frame program compiled; on any failure, fail has
        // already reported it.
        layerProgram = frameProgram == 0 ? 0 : createProgram(LAYER_FRAGMENT_SHADER);
        if (layerProgram == 0) {
            return;
        }
        textureId = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        if (textureId == 0) {
            return;
        }
        // Frame callbacks go to handler, so onFrameAvailable runs on the render thread, where the
        // context is current.
        inputTexture = new SurfaceTexture(textureId);
        inputTexture.setOnFrameAvailableListener(this, handler);
        inputSurface = new Surface(inputTexture);
        Log.i(TAG, this + " ready, texture:" + textureId);
        // This is reached only after full setup, on the render thread; decoders may start writing
        // frames from here.
        listener.onRenderReady(inputSurface);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // Ignores callbacks after a failure, and callbacks from a texture other than the current
        // one, such as after releaseGl has cleared it.
        if (failed || inputTexture != st) {
            return;
        }
        try {
            // Latches the newest decoded frame into textureId.
            inputTexture.updateTexImage();
        } catch (RuntimeException e) {
            fail("updateTexImage: " + e);
            return;
        }
        // The transform corrects the frame's orientation and cropping; the vertex shader applies
        // it to both the colour and the alpha coordinates.
        inputTexture.getTransformMatrix(texMatrix);
        if (layersDirty) {
            uploadLayers();
        }
        // Read once so that a size change from another thread cannot mix old and new values within
        // this frame.
        final int fw = videoWidth, fh = videoHeight;
        final int[] color = colorArea(fw, fh);
        final AnimJsonParser parser = animParser;
        // The config's animation size sets the viewport's aspect and the layer coordinate space;
        // without one, the colour area's size is used.
        final int animW = parser != null && parser.width > 0 ? parser.width : color[2];
        final int animH = parser != null && parser.height > 0 ? parser.height : color[3];
        // Drawing goes only into the fitted rectangle, but glClear ignores the viewport, so the
        // whole surface turns transparent first.
        final int[] vp = fitViewport(surfaceWidth, surfaceHeight, animW, animH);
        GLES20.glViewport(vp[0], vp[1], vp[2], vp[3]);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The frame fills the viewport as {left, bottom, right, top} = {-1, -1, 1, 1}. Blending is
        // still off, so the frame replaces the cleared pixels.
        drawQuad(frameProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, texMatrix,
                new float[]{-1, -1, 1, 1}, frameCoords(color, fw, fh), frameCoords(alphaArea(fw, fh), fw, fh));
        GLES20.glEnable(GLES20.GL_BLEND);
        // ONE, ONE_MINUS_SRC_ALPHA composites the layer colours as premultiplied over the frame.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Bitmap rows start at t = 0, so the top edge of a layer samples t = 0.
        final float[] bitmapCoords = {0, 1, 1, 0};
        for (int[] layer : layerTextures) {
            // Without a positive animation size the positions below have no meaning, so no layer
            // is drawn.
            if (animW <= 0 || animH <= 0) {
                break;
            }
            // layer = {texture, x, y, w, h} in animation pixels; y grows downwards.
            final float[] pos = {2f * layer[1] / animW - 1, 1 - 2f * (layer[2] + layer[4]) / animH,
                    2f * (layer[1] + layer[3]) / animW - 1, 1 - 2f * layer[2] / animH};
            // Example: in a 100x200 animation, layer {t, 25, 50, 50, 20} maps to left -0.5, bottom
            // 1 - 140/200 = 0.3, right 0.5 and top 0.5 in clip space.
            drawQuad(layerProgram, GLES20.GL_TEXTURE_2D, layer[0], IDENTITY, pos, bitmapCoords, bitmapCoords);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
        // GL errors are checked once, after all draws. On an error the frame is not swapped, and
        // fail stops later frames.
        if (!checkGl("draw")) {
            return;
        }
        if (!EGL14.eglSwapBuffers(eglDisplay, eglSurface)) {
            fail("eglSwapBuffers");
            return;
        }
        // Example: after the 45th swap of a 90-frame animation, progress is 0.5. Frames past the
        // count report 1 until onLoopStart resets the count.
        frameIndex++;
        if (parser != null && parser.frameCount > 0) {
            listener.onProgress(Math.min(1f, (float) frameIndex / parser.frameCount));
        }
    }

    /** Texture coordinates {u0, v0, u1, v1} of a top-left based pixel area; v0 is its bottom edge. */
    private static float[] frameCoords(int[] area, int fw, int fh) {
        // An unknown frame size maps the whole texture. Example: in a 1000x500 frame, the
        // right-half area {500, 0, 500, 500} gives {0.5, 0, 1, 1}.
        if (fw <= 0 || fh <= 0) {
            return new float[]{0, 0, 1, 1};
        }
        return new float[]{(float) area[0] / fw, 1 - (float) (area[1] + area[3]) / fh,
                (float) (area[0] + area[2]) / fw, 1 - (float) area[1] / fh};
    }

    /**
     * Binds the texture to unit 0 and sets every input on each call, since the frame and layer
     * programs alternate within one frame.
     */
    private void drawQuad(int program, int target, int texture, float[] matrix, float[] pos,
                          float[] tex, float[] alpha) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, matrix, 0);
        setAttribute(program, "aPosition", pos);
        setAttribute(program, "aTexCoord", tex);
        setAttribute(program, "aAlphaCoord", alpha);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** rect {left, bottom, right, top} as a triangle strip. */
    private static void setAttribute(int program, String name, float[] r) {
        // -1 comes back for an attribute the linker dropped. This can happen for aAlphaCoord in
        // the layer program, whose fragment shader never reads vAlphaCoord.
        final int location = GLES20.glGetAttribLocation(program, name);
        if (location < 0) {
            return;
        }
        // The order bottom-left, bottom-right, top-left, top-right draws the rectangle as a
        // four-vertex strip.
        final float[] strip = {r[0], r[1], r[2], r[1], r[0], r[3], r[2], r[3]};
        // GLES20 takes client-side vertex data only from a direct buffer, which must be in native
        // byte order.
        FloatBuffer buffer = ByteBuffer.allocateDirect(strip.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(strip).position(0);
        GLES20.glEnableVertexAttribArray(location);
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, buffer);
    }

    /** Asks the app for each "img"/"txt" layer's content and uploads it as a texture over its area. */
    private void uploadLayers() {
        // Cleared first, so a missing fetcher or a failed upload is not retried until
        // setAnimParser or updateResource marks the layers dirty again.
        layersDirty = false;
        deleteLayerTextures();
        final AnimJsonParser parser = animParser;
        final AnimPluginManager manager = pluginManager;
        final IFetchResource fetcher = manager == null ? null : manager.plugin.getMixFetchResourceHandler();
        if (parser == null || parser.layers == null || fetcher == null) {
            return;
        }
        for (LayerInfo layer : parser.layers) {
            if (layer.frame == null) {
                continue;
            }
            Bitmap bitmap = null;
            if ("img".equals(layer.type)) {
                // Image layers pass an empty text; the app returns the bitmap to show, or null to
                // leave the layer out.
                bitmap = fetcher.fetchImage(new MixItem(layer.key, layer.value, ""));
            } else if ("txt".equals(layer.type) && layer.frame[2] > 0 && layer.frame[3] > 0) {
                // Text layers need a positive frame size, because textBitmap allocates a bitmap of
                // exactly that size.
                final String text = fetcher.fetchText(new MixItem(layer.key, layer.value, layer.text));
                bitmap = text == null ? null : textBitmap(text, layer.frame[2], layer.frame[3]);
            }
            if (bitmap == null) {
                continue;
            }
            // createTexture leaves the new texture bound, and the upload below writes into it. A
            // failure stops the loop and keeps the layers uploaded so far.
            final int texture = createTexture(GLES20.GL_TEXTURE_2D);
            if (texture == 0) {
                return;
            }
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            if (!checkGl("texImage2D")) {
                return;
            }
            layerTextures.add(new int[]{texture, layer.frame[0], layer.frame[1], layer.frame[2], layer.frame[3]});
        }
    }

    /**
     * Draws white text at 80% of the box height, centred both ways. The baseline is offset by
     * -(ascent + descent) / 2 from the middle, so the span from ascent to descent is centred. Text
     * wider than the box is clipped, not wrapped or shrunk.
     */
    private static Bitmap textBitmap(String text, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(height * 0.8f);
        new Canvas(bitmap).drawText(text, width / 2f, height / 2f - (paint.ascent() + paint.descent()) / 2,
                paint);
        return bitmap;
    }

    /**
     * ES 2.0 requires clamp-to-edge for external textures, and for non-power-of-two textures
     * without mipmaps, which layer bitmaps may be. The texture stays bound on return.
     */
    private int createTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        if (!checkGl("glGenTextures") || textures[0] == 0) {
            fail("glGenTextures");
            return 0;
        }
        return textures[0];
    }

    /**
     * Both programs share VERTEX_SHADER; a return of 0 means fail has already been called.
     */
    private int createProgram(String fragmentSource) {
        final int vertex = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        final int fragment = vertex == 0 ? 0 : compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragment == 0) {
            return 0;
        }
        final int program = GLES20.glCreateProgram();
        if (program == 0) {
            fail("glCreateProgram");
            return 0;
        }
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Shaders can be deleted once they are linked; GL frees them together with the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            fail("glLinkProgram: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * On failure, returns 0 after reporting the info log through fail.
     */
    private int compileShader(int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            fail("glCreateShader");
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            fail("glCompileShader: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private boolean checkGl(String op) {
        // glGetError returns one pending error flag and clears it.
        final int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            fail(op + " glError 0x" + Integer.toHexString(error));
            return false;
        }
        return true;
    }

    /** Reports the failure once; the render then draws nothing more. */
    private void fail(String op) {
        // Every call is logged, but the listener hears only the first failure.
        final String msg = op + " failed, eglError 0x" + Integer.toHexString(EGL14.eglGetError());
        Log.e(TAG, this + " " + msg);
        if (!failed) {
            failed = true;
            listener.onRenderError(msg);
        }
    }

    private void deleteLayerTextures() {
        for (int[] layer : layerTextures) {
            // Offset 0 of each entry is the texture name, which is the only element deleted.
            GLES20.glDeleteTextures(1, layer, 0);
        }
        layerTextures.clear();
    }

    private void releaseGl() {
        // Set first so that tasks still queued behind this one, which quitSafely lets run, draw
        // nothing.
        failed = true;
        // GL objects are deleted only if init got as far as creating the window surface.
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            deleteLayerTextures();
            if (textureId != 0) {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            }
            GLES20.glDeleteProgram(frameProgram);
            GLES20.glDeleteProgram(layerProgram);
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (inputTexture != null) {
            // The listener is removed before the release so that no late frame callback reaches
            // this render.
            inputTexture.setOnFrameAvailableListener(null);
            inputTexture.release();
            inputTexture = null;
        }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // Unbinding first lets the surface and the context be destroyed at once, rather than
            // staying alive while current.
            if (!EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT)) {
                Log.w(TAG, this + " release: eglMakeCurrent failed 0x" + Integer.toHexString(EGL14.eglGetError()));
            }
            if (eglSurface != EGL14.EGL_NO_SURFACE && !EGL14.eglDestroySurface(eglDisplay, eglSurface)) {
                Log.w(TAG, this + " release: eglDestroySurface failed 0x" + Integer.toHexString(EGL14.eglGetError()));
            }
            if (eglContext != EGL14.EGL_NO_CONTEXT && !EGL14.eglDestroyContext(eglDisplay, eglContext)) {
                Log.w(TAG, this + " release: eglDestroyContext failed 0x" + Integer.toHexString(EGL14.eglGetError()));
            }
            EGL14.eglReleaseThread();
        }
        // The sentinels are restored so that any later task finds nothing left to use.
        eglSurface = EGL14.EGL_NO_SURFACE;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        if (outputSurface != null) {
            outputSurface.release();
            outputSurface = null;
        }
        // After release, getTextureId reports 0.
        textureId = 0;
    }
}
