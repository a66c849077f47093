/*
 * Renders an alpha-split video frame by frame on its own GL thread. init, posted to that thread,
 * makes an EGL window surface over the given output Surface, compiles one program, creates the
 * external texture behind inputSurface and then calls onReady. A decoder writes into inputSurface.
 * Nothing here listens for new frames, so each drawFrame call must run on glHandler's thread,
 * where the context is current, and it draws only once init has finished. release, posted last,
 * frees everything on that thread and ends it. Setup errors throw inside init and reach onError;
 * draw errors are only logged.
 */
package id.torronix.app

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Draws each decoded frame of an alpha-split video onto an output surface on its own GL thread.
 *
 * The decoded frame holds the colour in its top half and the alpha in its bottom half; the
 * output is one half high and carries the colour premultiplied by that alpha.
 */
class AlphaSplitRenderer {

    companion object {
        private const val TAG = "AlphaSplitRenderer"

        /**
         * Passes each vertex's position and its 0..1 output coordinate through unchanged. The
         * fragment shader below turns that coordinate into sampling points: output y = 1 samples
         * colour at 1 and alpha at 0.5, and y = 0 samples colour at 0.5 and alpha at 0, before the
         * SurfaceTexture transform is applied.
         */
        private const val VERTEX_SHADER = """
            attribute vec4 aPosition;
            attribute vec2 aTexCoord;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = aPosition;
                vTexCoord = aTexCoord;
            }
        """

        // Texture coordinates run bottom-up: the top half of the frame is y in 0.5..1.
        private const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            uniform samplerExternalOES uTexture;
            uniform mat4 uTexMatrix;
            varying vec2 vTexCoord;
            void main() {
                vec2 colourAt = (uTexMatrix * vec4(vTexCoord.x, 0.5 + vTexCoord.y * 0.5, 0.0, 1.0)).xy;
                vec2 alphaAt = (uTexMatrix * vec4(vTexCoord.x, vTexCoord.y * 0.5, 0.0, 1.0)).xy;
                float alpha = texture2D(uTexture, alphaAt).r;
                gl_FragColor = vec4(texture2D(uTexture, colourAt).rgb * alpha, alpha);
            }
        """

        /**
         * Holds interleaved x, y, u, v per vertex in strip order bottom-left, bottom-right,
         * top-left, top-right, so u and v run 0..1 across the viewport.
         */
        private val QUAD = floatArrayOf(
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
        )
    }

    /**
     * Started at construction; every EGL and GL call must run on its looper.
     */
    private val thread = HandlerThread("AlphaSplitGL").apply { start() }
    private val handler = Handler(thread.looper)
    /**
     * These stay null until init sets them; release tests display to know whether EGL was set up.
     */
    private var display: EGLDisplay? = null
    private var context: EGLContext? = null
    private var eglSurface: EGLSurface? = null
    private var program = 0
    private var textureId = 0
    /**
     * The viewport size, set in init and used by every drawFrame.
     */
    private var width = 0
    private var height = 0
    private val texMatrix = FloatArray(16)
    /**
     * Built once and reused; drawFrame repositions it for each of the two attributes.
     */
    private val quad: FloatBuffer = ByteBuffer.allocateDirect(QUAD.size * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(QUAD).position(0) }

    /**
     * Volatile so another thread can read them. Both are set on the GL thread and stay null until
     * init succeeds, and again after release.
     */
    @Volatile var inputSurfaceTexture: SurfaceTexture? = null
        private set
    @Volatile var inputSurface: Surface? = null
        private set

    /**
     * Callers post drawFrame here so it runs where the context is current.
     */
    fun glHandler(): Handler = handler

    /** Sets up EGL on [outputSurface] and the input texture on the GL thread, then calls [onReady]. */
    fun init(outputSurface: Surface, width: Int, height: Int, onReady: () -> Unit, onError: (String) -> Unit) {
        // Posted so that EGL setup happens on the GL thread; any RuntimeException from a failed
        // step lands in the catch below.
        handler.post {
            try {
                this.width = width
                this.height = height
                setUpEgl(outputSurface)
                program = buildProgram()
                val textures = IntArray(1)
                GLES20.glGenTextures(1, textures, 0)
                textureId = textures[0]
                // External textures require clamp-to-edge wrapping.
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
                checkGl("input texture")
                val surfaceTexture = SurfaceTexture(textureId)
                inputSurfaceTexture = surfaceTexture
                inputSurface = Surface(surfaceTexture)
                // Runs on the GL thread once inputSurface can take frames.
                onReady()
            } catch (e: RuntimeException) {
                Log.e(TAG, "GL setup failed", e)
                onError(e.message ?: "GL setup failed")
            }
        }
    }

    /** Draws the newest decoded frame; runs on the GL thread. */
    fun drawFrame() {
        // Before init finishes, or after release, there is no texture, and the call returns
        // without drawing.
        val surfaceTexture = inputSurfaceTexture ?: return
        try {
            // Latches the newest frame and fetches its transform, which is passed on as
            // uTexMatrix.
            surfaceTexture.updateTexImage()
            surfaceTexture.getTransformMatrix(texMatrix)
            GLES20.glViewport(0, 0, width, height)
            GLES20.glClearColor(0f, 0f, 0f, 0f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glUseProgram(program)
            val position = GLES20.glGetAttribLocation(program, "aPosition")
            val texCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
            // A stride of 16 bytes is one vertex of four floats. The buffer position picks offset
            // 0 for the position and 2 floats for the texture coordinate, so it must be reset on
            // each draw.
            quad.position(0)
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad)
            GLES20.glEnableVertexAttribArray(position)
            quad.position(2)
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad)
            GLES20.glEnableVertexAttribArray(texCoord)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0)
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            checkGl("draw")
            // A failed swap throws into the catch like a GL error; that frame is skipped, but
            // later calls still try.
            if (!EGL14.eglSwapBuffers(display, eglSurface)) {
                throw RuntimeException("eglSwapBuffers failed: 0x" + Integer.toHexString(EGL14.eglGetError()))
            }
        } catch (e: RuntimeException) {
            Log.e(TAG, "drawFrame failed", e)
        }
    }

    /** Frees the input surface, GL objects and EGL state, then ends the GL thread. */
    fun release() {
        // Surfaces are released first, then GL objects while the context is still current, then
        // EGL state. quitSafely lets tasks that are already due run first, so a drawFrame already
        // queued finds no texture and returns.
        handler.post {
            inputSurface?.release()
            inputSurface = null
            inputSurfaceTexture?.release()
            inputSurfaceTexture = null
            if (display != null) {
                if (program != 0) GLES20.glDeleteProgram(program)
                if (textureId != 0) GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroySurface(display, eglSurface)
                EGL14.eglDestroyContext(display, context)
                EGL14.eglReleaseThread()
                display = null
            }
            thread.quitSafely()
        }
    }

    /**
     * Requests an ES 2.0 window config with 8-bit alpha so the output keeps the alpha the shader
     * writes; each failed step throws via eglFail with the EGL error code.
     */
    private fun setUpEgl(outputSurface: Surface) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == null || display == EGL14.EGL_NO_DISPLAY) eglFail("eglGetDisplay")
        val version = IntArray(2)
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) eglFail("eglInitialize")
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_NONE,
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            eglFail("eglChooseConfig")
        }
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        if (context == null || context == EGL14.EGL_NO_CONTEXT) eglFail("eglCreateContext")
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], outputSurface, intArrayOf(EGL14.EGL_NONE), 0)
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) eglFail("eglCreateWindowSurface")
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) eglFail("eglMakeCurrent")
    }

    /**
     * Shaders are deleted only after a successful link; a compile or link failure throws into
     * init's catch.
     */
    private fun buildProgram(): Int {
        val vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        val fragment = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
        val program = GLES20.glCreateProgram()
        if (program == 0) throw RuntimeException("glCreateProgram failed")
        GLES20.glAttachShader(program, vertex)
        GLES20.glAttachShader(program, fragment)
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] != GLES20.GL_TRUE) {
            throw RuntimeException("program link failed: " + GLES20.glGetProgramInfoLog(program))
        }
        GLES20.glDeleteShader(vertex)
        GLES20.glDeleteShader(fragment)
        return program
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        if (shader == 0) throw RuntimeException("glCreateShader failed")
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] != GLES20.GL_TRUE) {
            throw RuntimeException("shader compile failed: " + GLES20.glGetShaderInfoLog(shader))
        }
        return shader
    }

    /**
     * glGetError returns one pending flag and clears it; any error throws.
     */
    private fun checkGl(step: String) {
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) throw RuntimeException("$step: GL error 0x" + Integer.toHexString(error))
    }

    /**
     * Typed Nothing so the compiler treats each failing check in setUpEgl as leaving the function.
     */
    private fun eglFail(step: String): Nothing =
        throw RuntimeException("$step failed: 0x" + Integer.toHexString(EGL14.eglGetError()))
}
