/*
 * Takes frames from a hardware decoder and redraws them into a video window through a GLES2 shader
 * that handles levels, gamut and transfer. start creates a looper thread, posts the EGL setup to
 * it and blocks on a latch; from then on setup, uniform updates posted by setSourceFormat, frame
 * callbacks and release all run on that one thread, which owns the EGL context. initialize asks
 * for a 10-bit BT.2020 PQ window surface only when the display reports HDR10 or HLG, and uses
 * 8-bit SDR otherwise. close posts release and then ends the thread.
 */
package app.tv;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * The GLES2 output stage between the hardware decoder and the video window. The decoder draws
 * into {@link #inputSurface}; every frame is drawn to the window with the stream's colour
 * uniforms (set by HdrUniformTask on the output thread). On a display with HDR output the frame
 * goes out in BT.2020 PQ (a BT.709 source is widened first); otherwise PQ and HLG are tone mapped
 * to SDR for the given peak, and BT.2020 primaries are converted to BT.709 (colour standard 6).
 */
public final class NativeHdrOutput implements SurfaceTexture.OnFrameAvailableListener {
    // The output in use, read by the statistics page.
    public static volatile NativeHdrOutput current;
    /**
     * Set from outside; display is read by displaySupportsHdr, and appContext is not read in this
     * class.
     */
    public static volatile Context appContext;
    public static volatile Display display;
    // The colour output label for hardware decoding, set by the last output that started.
    public static volatile String hardwareLabel = "\u786c\u89e3\u2192SDR";

    /**
     * Token values of the EGL colour-space extensions, passed as window-surface attributes to ask
     * for a BT.2020 PQ surface.
     */
    private static final int EGL_GL_COLORSPACE_KHR = 0x309D;
    private static final int EGL_GL_COLORSPACE_BT2020_PQ_EXT = 0x3340;

    /**
     * Passes the quad corners through unchanged and maps texture coordinates through the
     * SurfaceTexture matrix.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec4 aCoord;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "varying vec2 vCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vCoord = (uTexMatrix * aCoord).xy;\n"
            + "}\n";

    /**
     * Limited range is stretched first, 16/255 to 0 and 235/255 to 1. HDR output: BT.709 input is
     * linearised with gamma 2.4, widened to BT.2020 and scaled by 0.01, which puts SDR white at
     * 100 of PQ's 10000 nits, then PQ-encoded. SDR output: PQ (transfer 6) is linearised with 1.0
     * = 100 nits, HLG (7) scaled by 10, then tone mapped with peak in 100-nit units; peak 1000
     * gives 10, and l = 10 maps to 10 × 1.1 / 11 = 1.0. Transfer 1 is taken as already linear,
     * anything else as gamma 2.4; the result is re-encoded with 1/2.4.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision highp float;\n"
            + "varying vec2 vCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "uniform float ntvHdrOutput;\n"
            + "uniform float ntvGamut;\n"
            + "uniform float ntvFullRange;\n"
            + "uniform float ntvPeak;\n"
            + "uniform float ntvTransfer;\n"
            + "uniform float ntvBt709Source;\n"
            + "const mat3 BT2020_TO_709 = mat3(1.6605, -0.1246, -0.0182, -0.5876, 1.1329, -0.1006, -0.0728, -0.0083, 1.1187);\n"
            + "const mat3 BT709_TO_2020 = mat3(0.6274, 0.0691, 0.0164, 0.3293, 0.9195, 0.0880, 0.0433, 0.0114, 0.8956);\n"
            + "vec3 pqToLinear(vec3 e) {\n"
            + "  vec3 p = pow(max(e, 0.0), vec3(1.0 / 78.84375));\n"
            + "  return pow(max(p - 0.8359375, 0.0) / (18.8515625 - 18.6875 * p), vec3(1.0 / 0.1593017578));\n"
            + "}\n"
            + "vec3 linearToPq(vec3 l) {\n"
            + "  vec3 p = pow(max(l, 0.0), vec3(0.1593017578));\n"
            + "  return pow((0.8359375 + 18.8515625 * p) / (1.0 + 18.6875 * p), vec3(78.84375));\n"
            + "}\n"
            + "vec3 hlgToLinear(vec3 e) {\n"
            + "  vec3 lo = e * e / 3.0;\n"
            + "  vec3 hi = (exp((e - 0.55991073) / 0.17883277) + 0.28466892) / 12.0;\n"
            + "  return mix(lo, hi, step(0.5, e));\n"
            + "}\n"
            + "void main() {\n"
            + "  vec3 c = texture2D(sTexture, vCoord).rgb;\n"
            + "  if (ntvFullRange < 0.5) c = clamp((c - 16.0 / 255.0) * (255.0 / 219.0), 0.0, 1.0);\n"
            + "  if (ntvHdrOutput > 0.5) {\n"
            + "    if (ntvBt709Source == 1.0) c = linearToPq(BT709_TO_2020 * pow(c, vec3(2.4)) * 0.01);\n"
            + "    gl_FragColor = vec4(c, 1.0);\n"
            + "    return;\n"
            + "  }\n"
            + "  vec3 l;\n"
            + "  if (ntvTransfer == 6.0 || ntvTransfer == 7.0) {\n"
            + "    l = ntvTransfer == 6.0 ? pqToLinear(c) * 100.0 : hlgToLinear(c) * 10.0;\n"
            + "    float peak = max(ntvPeak / 100.0, 1.0);\n"
            + "    l = l * (1.0 + l / (peak * peak)) / (1.0 + l);\n"
            + "  } else if (ntvTransfer == 1.0) {\n"
            + "    l = c;\n"
            + "  } else {\n"
            + "    l = pow(c, vec3(2.4));\n"
            + "  }\n"
            + "  if (ntvGamut > 0.5) l = BT2020_TO_709 * l;\n"
            + "  gl_FragColor = vec4(pow(clamp(l, 0.0, 1.0), vec3(1.0 / 2.4)), 1.0);\n"
            + "}\n";

    /**
     * Each vertex is x, y, u, v (16 bytes); the four vertices as a triangle strip cover the whole
     * clip space with texture coordinates 0..1.
     */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    // The video window the frames are drawn to.
    public final Surface window;
    // Whether the stream's primaries are BT.709 (widened on HDR output).
    public final boolean bt709Source;
    /**
     * Set once by release; start, setSourceFormat and onFrameAvailable check it to do nothing
     * afterwards.
     */
    public volatile boolean released;
    // Set by close(); an initialize still running releases the output when it ends.
    public volatile boolean closed;
    // The frames pass through to an HDR display untouched, so no conversion is described.
    public volatile boolean disabled;
    /**
     * Read by start after the latch; a non-null value makes start close the output and throw.
     */
    public volatile Throwable failure;
    /**
     * 0 means not built yet or already deleted; onFrameAvailable draws nothing then.
     */
    public int program;
    /**
     * True only when the BT.2020 PQ window surface was actually created.
     */
    public boolean hdrOutput;
    // The range used when the stream's format gives none.
    public int colorRange;
    public volatile String colorDescription = "";
    // The surface the decoder renders into, valid after start().
    public Surface inputSurface;

    public HandlerThread thread;
    public Handler handler;
    /**
     * The EGL handles live on the output thread; release resets them to the NO_* values.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private SurfaceTexture inputTexture;
    private int texture;
    private final float[] texMatrix = new float[16];
    private final FloatBuffer quad;

    public NativeHdrOutput(Surface window, boolean bt709Source, int colorRange) {
        this.window = window;
        this.bt709Source = bt709Source;
        this.colorRange = colorRange;
        // GL reads vertex data from native memory, so the 16 floats (64 bytes) sit in a direct
        // buffer in native byte order.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
    }

    /** A MediaFormat integer, or def when the format is missing or lacks the key. */
    public static int getInteger(MediaFormat format, String key, int def) {
        if (format == null || !format.containsKey(key)) {
            return def;
        }
        try {
            return format.getInteger(key);
        } catch (ClassCastException e) {
            return def;
        }
    }

    /**
     * Starts the output thread, sets up EGL there (DispatchTask2 kind 8) and returns the surface
     * the decoder should render into.
     */
    public Surface start() throws IOException {
        // The thread has a looper, so the SurfaceTexture created on it later also delivers its
        // frame callbacks there.
        thread = new HandlerThread("ntv-hdr-output");
        thread.start();
        handler = new Handler(thread.getLooper());
        CountDownLatch latch = new CountDownLatch(1);
        // start blocks on the latch and returns only after the posted setup task counts it down.
        handler.post(new DispatchTask2(this, latch, 8));
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Keeps the interrupt flag for the caller and tears down whatever setup began.
            Thread.currentThread().interrupt();
            close();
            throw new IOException("HDR output start interrupted");
        }
        if (failure != null) {
            close();
            throw new IOException("HDR output unavailable: " + failure);
        }
        // close was called while setup was still running, so the output is already gone.
        if (released) {
            throw new IOException("HDR output closed");
        }
        return inputSurface;
    }

    /** Sets the stream's colour standard, format, peak luminance (nits) and transfer. */
    public void setSourceFormat(int colorStandard, MediaFormat format, float peak, int transfer) {
        // Ignored before start or after release.
        if (released || handler == null) {
            return;
        }
        // On an HDR display a non-BT.709 source goes straight through, so the output is marked
        // disabled.
        disabled = hdrOutput && !bt709Source;
        // Built on the caller's thread, e.g. BT.2020 with ST2084 gives "BT.2020 PQ" followed by
        // the output suffix.
        colorDescription = describe(colorStandard, transfer, hdrOutput);
        // Uniforms are only changed on the output thread, where the context is current.
        handler.post(new HdrUniformTask(this, colorStandard, format, peak, transfer));
    }

    private static String describe(int colorStandard, int transfer, boolean hdrOutput) {
        // Any standard other than BT.2020 is described as BT.709.
        String source = colorStandard == MediaFormat.COLOR_STANDARD_BT2020 ? "BT.2020" : "BT.709";
        if (transfer == MediaFormat.COLOR_TRANSFER_ST2084) {
            source += " PQ";
        } else if (transfer == MediaFormat.COLOR_TRANSFER_HLG) {
            source += " HLG";
        }
        return source + (hdrOutput ? "\u2192HDR" : "\u2192SDR");
    }

    /** Whether the display given by the activity shows HDR10 or HLG. */
    private static boolean displaySupportsHdr() {
        Display d = display;
        // Display.getHdrCapabilities exists only from API 24, so older systems always get SDR.
        if (d == null || Build.VERSION.SDK_INT < 24) {
            return false;
        }
        Display.HdrCapabilities caps = d.getHdrCapabilities();
        if (caps == null) {
            return false;
        }
        for (int type : caps.getSupportedHdrTypes()) {
            if (type == Display.HdrCapabilities.HDR_TYPE_HDR10 || type == Display.HdrCapabilities.HDR_TYPE_HLG) {
                return true;
            }
        }
        return false;
    }

    /** Runs on the output thread: EGL context and window surface, program and input texture. */
    public void initialize() {
        eglDisplay = EglHelper.getDisplay();
        int[] major = new int[1];
        int[] minor = new int[2];
        if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EglHelper.initialize(eglDisplay, major, minor)) {
            throw new IllegalStateException("eglInitialize failed: " + EGL14.eglGetError());
        }
        // HDR needs a 10-bit colour config (RGBA 10-10-10-2); if none is offered, or the display
        // lacks HDR, an 8-bit config is used and HDR is dropped.
        boolean wantHdr = displaySupportsHdr();
        EGLConfig config = wantHdr ? chooseConfig(10, 2) : null;
        if (config == null) {
            wantHdr = false;
            config = chooseConfig(8, 8);
        }
        if (config == null) {
            throw new IllegalStateException("eglChooseConfig failed: " + EGL14.eglGetError());
        }
        // An OpenGL ES 2 context, matching the GLES20 calls and the shader.
        eglContext = EglHelper.createContext(eglDisplay, config, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE});
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new IllegalStateException("eglCreateContext failed: " + EGL14.eglGetError());
        }
        // The PQ colour-space attribute may be refused by the driver; then a plain surface is
        // created with the same config and the output falls back to SDR.
        if (wantHdr) {
            eglSurface = EglHelper.createWindowSurface(eglDisplay, config, window,
                    new int[]{EGL_GL_COLORSPACE_KHR, EGL_GL_COLORSPACE_BT2020_PQ_EXT, EGL14.EGL_NONE});
            if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
                wantHdr = false;
            }
        }
        if (!wantHdr) {
            eglSurface = EglHelper.createWindowSurface(eglDisplay, config, window, new int[]{EGL14.EGL_NONE});
        }
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("eglCreateWindowSurface failed: " + EGL14.eglGetError());
        }
        // From here hdrOutput says what the window surface really is.
        hdrOutput = wantHdr;
        EglHelper.makeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        EglHelper.setSwapInterval(eglDisplay);
        program = buildProgram();
        GLES20.glUseProgram(program);
        // glUniform* acts on the program in use, which is why the glUseProgram call comes first.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "ntvHdrOutput"), hdrOutput ? 1f : 0f);
        // On HDR output standard 1 (BT.709) turns the gamut matrix off; on SDR a BT.2020 source
        // gets it until HdrUniformTask sets the stream's values.
        updateColorUniforms(hdrOutput ? 1 : (bt709Source ? MediaFormat.COLOR_STANDARD_BT709 : MediaFormat.COLOR_STANDARD_BT2020), colorRange);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "ntvBt709Source"), bt709Source ? 1f : 0f);
        // Peak of 1000 nits until the stream's own peak is set.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "ntvPeak"), 1000f);
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        texture = tex[0];
        // SurfaceTexture frames can only be sampled through an external OES texture; linear
        // filtering and edge clamping apply to it.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Frames from the decoder arrive through this SurfaceTexture, which calls onFrameAvailable
        // on this thread.
        inputTexture = new SurfaceTexture(texture);
        inputTexture.setOnFrameAvailableListener(this);
        inputSurface = new Surface(inputTexture);
        // The label and current are published last, only once setup has fully succeeded.
        hardwareLabel = hdrOutput ? "\u786c\u89e3\u2192HDR" : "\u786c\u89e3\u2192SDR";
        current = this;
    }

    private EGLConfig chooseConfig(int colorBits, int alphaBits) {
        int[] attribs = {
                EGL14.EGL_RED_SIZE, colorBits,
                EGL14.EGL_GREEN_SIZE, colorBits,
                EGL14.EGL_BLUE_SIZE, colorBits,
                EGL14.EGL_ALPHA_SIZE, alphaBits,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_NONE,
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only one config is requested; a count of 0 means none matches and null is returned.
        if (!EglHelper.chooseConfig(eglDisplay, attribs, configs, count) || count[0] < 1) {
            return null;
        }
        return configs[0];
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            // The failed shader is deleted before throwing, and the info log goes into the
            // message.
            throw new IllegalStateException("shader compile failed: " + log);
        }
        return shader;
    }

    private static int buildProgram() {
        int vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, vertex);
        GLES20.glAttachShader(p, fragment);
        GLES20.glLinkProgram(p);
        // The shaders are no longer needed once linked; the program keeps what it uses.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] ok = new int[1];
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0);
        if (ok[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(p);
            GLES20.glDeleteProgram(p);
            throw new IllegalStateException("program link failed: " + log);
        }
        return p;
    }

    /**
     * Sets the gamut conversion (colour standard 6 = BT.2020 primaries shown on a BT.709 output)
     * and the levels (MediaFormat.COLOR_RANGE_FULL or limited) on the bound program.
     */
    public void updateColorUniforms(int colorStandard, int range) {
        // Acts on the program in use, so callers must be on the output thread with the program
        // bound.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "ntvGamut"),
                colorStandard == MediaFormat.COLOR_STANDARD_BT2020 ? 1f : 0f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "ntvFullRange"),
                range == MediaFormat.COLOR_RANGE_FULL ? 1f : 0f);
    }

    /** Draws the newest decoded frame to the window (output thread). */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Frames arriving before the program exists or after release are ignored.
        if (released || program == 0) {
            return;
        }
        // Made current on every frame so the draw goes to this surface's context.
        EglHelper.makeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        // Latches the newest decoded frame into the texture; this needs the context current on
        // this thread.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        int[] width = new int[1];
        int[] height = new int[1];
        // The surface size is queried each frame so a resized window gets a matching viewport.
        EglHelper.queryWidth(eglDisplay, eglSurface, width);
        EglHelper.queryHeight(eglDisplay, eglSurface, height);
        GLES20.glViewport(0, 0, width[0], height[0]);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int coord = GLES20.glGetAttribLocation(program, "aCoord");
        quad.position(0);
        // Position uses floats 0-1 of each 16-byte vertex; after position(2) the coordinate
        // pointer reads floats 2-3.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    /** Stops the output; the EGL objects are freed on the output thread. */
    public void close() {
        // Set first so a setup still running on the output thread can see it.
        closed = true;
        Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    release();
                    // Posted after any uniform tasks already queued, so they run before the
                    // context is freed; quitSafely lets due messages finish.
                    thread.quitSafely();
                }
            });
        } else {
            // No handler means start never ran, so there is no EGL state on another thread.
            release();
        }
    }

    /** Frees the GL and EGL objects of the calling thread's context. Safe to call twice. */
    public void release() {
        if (released) {
            return;
        }
        // Set before freeing anything, so a second call or a late frame callback returns at once.
        released = true;
        // Another output may already have become current; only this one is cleared.
        if (current == this) {
            current = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (inputTexture != null) {
            inputTexture.release();
            inputTexture = null;
        }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            if (eglContext != EGL14.EGL_NO_CONTEXT && eglSurface != EGL14.EGL_NO_SURFACE) {
                // The GL objects belong to this context, so it must be current for the deletes to
                // apply to them.
                EglHelper.makeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
                if (program != 0) {
                    GLES20.glDeleteProgram(program);
                }
                if (texture != 0) {
                    GLES20.glDeleteTextures(1, new int[]{texture}, 0);
                }
            }
            program = 0;
            texture = 0;
            // The context and surface are unbound before being destroyed.
            EglHelper.makeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != EGL14.EGL_NO_SURFACE && eglSurface != null) {
                EglHelper.destroySurface(eglDisplay, eglSurface);
            }
            if (eglContext != EGL14.EGL_NO_CONTEXT && eglContext != null) {
                EglHelper.destroyContext(eglDisplay, eglContext);
            }
            EglHelper.releaseThread();
            // Releases this thread's EGL state and then the display connection.
            EglHelper.terminate(eglDisplay);
        }
        // Reset so a second release or a later check sees nothing left to free.
        eglSurface = EGL14.EGL_NO_SURFACE;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglDisplay = EGL14.EGL_NO_DISPLAY;
    }
}
