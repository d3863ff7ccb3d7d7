// Stands in for Android's EGL context, whose GL (GLImpl) needs the device's native GL library,
// which cannot be loaded here: a context with a handle and no GL of its own. It comes before
// android-all on the test class path.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        throw new UnsupportedOperationException();
    }
}
