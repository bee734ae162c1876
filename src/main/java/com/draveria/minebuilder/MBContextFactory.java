/*
 * Creates and destroys the GL view's EGL context. It asks for client version 2 when the device
 * reports OpenGL ES 2.0 or above and version 1 otherwise; the constructor makes that check once,
 * and the result holds for the factory's life.
 */
package com.draveria.minebuilder;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Creates the GL view's context: OpenGL ES 2.0 where the device supports it, else ES 1.
 */
public class MBContextFactory implements GLSurfaceView.EGLContextFactory {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    private final boolean gl20;

    public MBContextFactory(Context context) {
        gl20 = checkGL20Support(context);
    }

    /**
     * @return Whether the device supports OpenGL ES 2.0
     */
    public static boolean checkGL20Support(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is 2.0, and
        // 0x10001 (1.1) gives false.
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        int[] attribs = {EGL_CONTEXT_CLIENT_VERSION, gl20 ? 2 : 1, EGL10.EGL_NONE};
        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribs);
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        egl.eglDestroyContext(display, context);
    }
}
