// Stands in for Android's EGL, the GPU's, which needs the device's native EGL library and cannot
// be loaded here; it comes before android-all on the test class path. It has one display and one
// config, and gives contexts and window surfaces that render nothing. eglMakeCurrent records what
// is current, which the eglGetCurrent calls answer. The calls that nothing makes are unsupported.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private final EGLDisplay mDisplay = new EGLDisplayImpl(1);
    private final EGLConfig mConfig = new EGLConfigImpl(1);
    private long mLastHandle = 1;

    private EGLDisplay mCurrentDisplay = EGL_NO_DISPLAY;
    private EGLSurface mCurrentDraw = EGL_NO_SURFACE;
    private EGLSurface mCurrentRead = EGL_NO_SURFACE;
    private EGLContext mCurrentContext = EGL_NO_CONTEXT;

    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return mDisplay;
    }

    /**
     * Leaves majorMinor untouched, unlike the real call, which writes the EGL version into it.
     */
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        return true;
    }

    /**
     * Ignores the attributes and always reports one config, filling configs[0] when there is room,
     * where real EGL returns only the configs that match.
     */
    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        if (configs != null && configSize > 0) {
            configs[0] = mConfig;
        }
        numConfig[0] = 1;
        return true;
    }

    public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        return new EGLContextImpl(++mLastHandle);
    }

    public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        return nativeWindow == null ? EGL_NO_SURFACE : new EGLSurfaceImpl(++mLastHandle);
    }

    /**
     * Keeps one current display, surface pair and context for the whole object, whereas real EGL
     * keeps them per thread, so here a context made current on one thread is current on every
     * thread.
     */
    public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        mCurrentDisplay = display;
        mCurrentDraw = draw;
        mCurrentRead = read;
        mCurrentContext = context;
        return true;
    }

    public synchronized EGLContext eglGetCurrentContext() {
        return mCurrentContext;
    }

    public synchronized EGLDisplay eglGetCurrentDisplay() {
        return mCurrentDisplay;
    }

    public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
        return readdraw == EGL_READ ? mCurrentRead : mCurrentDraw;
    }

    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) { throw new UnsupportedOperationException(); }
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) { throw new UnsupportedOperationException(); }
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) { throw new UnsupportedOperationException(); }
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { throw new UnsupportedOperationException(); }
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) { throw new UnsupportedOperationException(); }
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) { throw new UnsupportedOperationException(); }
    public int eglGetError() { throw new UnsupportedOperationException(); }
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { throw new UnsupportedOperationException(); }
    public String eglQueryString(EGLDisplay display, int name) { throw new UnsupportedOperationException(); }
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { throw new UnsupportedOperationException(); }
    public boolean eglReleaseThread() { throw new UnsupportedOperationException(); }
    public boolean eglTerminate(EGLDisplay display) { throw new UnsupportedOperationException(); }
    public boolean eglWaitGL() { throw new UnsupportedOperationException(); }
    public boolean eglWaitNative(int engine, Object bindTarget) { throw new UnsupportedOperationException(); }
}
