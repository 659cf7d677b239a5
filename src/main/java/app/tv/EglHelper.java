/*
 * Static one-call wrappers over EGL14 that pass zero array offsets, plus two WebSettings
 * media-gesture toggles and a text-direction setter. The EGL wrappers hold no state. Callers
 * supply the standard EGL order: get and initialize a display, choose a config, create a context
 * and a window surface, make them current, then destroy them and terminate.
 */
package app.tv;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.TextView;

public abstract class EglHelper {
    public static void terminate(EGLDisplay display) {
        EGL14.eglTerminate(display);
    }

    public static EGLSurface createWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribList) {
        // Per EGL, the attribute list is read from index 0 and must end with EGL_NONE.
        return EGL14.eglCreateWindowSurface(display, config, window, attribList, 0);
    }

    public static EGLContext createContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        return EGL14.eglCreateContext(display, config, shareContext, attribList, 0);
    }

    public static void releaseThread() {
        EGL14.eglReleaseThread();
    }

    public static void destroySurface(EGLDisplay display, EGLSurface surface) {
        EGL14.eglDestroySurface(display, surface);
    }

    public static void makeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        // Binds the context and surfaces to the calling thread; releaseThread drops that thread's
        // EGL state.
        EGL14.eglMakeCurrent(display, draw, read, context);
    }

    public static void queryHeight(EGLDisplay display, EGLSurface surface, int[] value) {
        EGL14.eglQuerySurface(display, surface, 12374, value, 0);
    }

    public static void destroyContext(EGLDisplay display, EGLContext context) {
        EGL14.eglDestroyContext(display, context);
    }

    public static void setSwapInterval(EGLDisplay display) {
        // Interval 1 makes each buffer swap wait for at least one display refresh.
        EGL14.eglSwapInterval(display, 1);
    }

    public static boolean initialize(EGLDisplay display, int[] majorVersion, int[] minorVersion) {
        // The minor version is written to index 1 of its array, not index 0, so that array needs
        // at least two elements.
        return EGL14.eglInitialize(display, majorVersion, 0, minorVersion, 1);
    }

    public static void queryWidth(EGLDisplay display, EGLSurface surface, int[] value) {
        EGL14.eglQuerySurface(display, surface, 12375, value, 0);
    }

    public static boolean chooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int[] numConfigs) {
        // Requests at most one matching config. numConfigs[0] reports how many were found, and
        // configs[0] is meaningful only when that count is positive.
        return EGL14.eglChooseConfig(display, attribList, 0, configs, 0, 1, numConfigs, 0);
    }

    public static EGLDisplay getDisplay() {
        return EGL14.eglGetDisplay(0);
    }

    public static void allowMediaWithoutGesture(WebSettings settings) {
        // Lets WebView media start playing without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    public static void requireMediaGesture(WebSettings settings) {
        settings.setMediaPlaybackRequiresUserGesture(true);
    }

    public static void setFirstStrongDirection(TextView view) {
        // The first strongly directional character decides left-to-right or right-to-left layout.
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
    }
}
