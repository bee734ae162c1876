/*
 * Chooses an EGL framebuffer config for the GL view. It first asks EGL for every config that meets
 * the six requested sizes, which EGL treats as minimums. It then returns the first config whose
 * red, green, blue and alpha sizes are exactly those asked for and whose depth and stencil sizes
 * are at least those asked for, or null when none fits.
 */
package com.draveria.minebuilder;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks the first config with exactly the given colour sizes and at least the given depth and
 * stencil sizes.
 */
public class MBConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private final int red, green, blue, alpha, depth, stencil;

    public MBConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
        red = r;
        green = g;
        blue = b;
        alpha = a;
        this.depth = depth;
        this.stencil = stencil;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] attribs = {EGL10.EGL_RED_SIZE, red, EGL10.EGL_GREEN_SIZE, green, EGL10.EGL_BLUE_SIZE, blue,
                EGL10.EGL_ALPHA_SIZE, alpha, EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, stencil,
                EGL10.EGL_NONE};
        int[] count = new int[1];
        // The first call passes no array, so EGL only writes the number of matching configs into
        // count; the second call fills an array of exactly that size.
        egl.eglChooseConfig(display, attribs, null, 0, count);
        EGLConfig[] configs = new EGLConfig[count[0]];
        egl.eglChooseConfig(display, attribs, configs, configs.length, count);

        for (EGLConfig config : configs) {
            if (size(egl, display, config, EGL10.EGL_RED_SIZE) == red
                    && size(egl, display, config, EGL10.EGL_GREEN_SIZE) == green
                    && size(egl, display, config, EGL10.EGL_BLUE_SIZE) == blue
                    && size(egl, display, config, EGL10.EGL_ALPHA_SIZE) == alpha
                    && size(egl, display, config, EGL10.EGL_DEPTH_SIZE) >= depth
                    && size(egl, display, config, EGL10.EGL_STENCIL_SIZE) >= stencil) {
                return config;
            }
        }
        return null;
    }

    private static int size(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        int[] value = new int[1];
        // A size EGL cannot report reads as 0, which fails any colour test that asks for more than
        // 0.
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
    }
}
