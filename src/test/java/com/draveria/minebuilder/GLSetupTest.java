/*
 * Tests the GL setup classes: the config chooser against a mocked EGL that lists hand-made
 * configs, and the ES 2.0 check against the device configuration Robolectric's ActivityManager
 * reports. The mock answers both of the chooser's calls, the count query with a null array and the
 * fill with a sized one, and gives each config's six sizes in the order red, green, blue, alpha,
 * depth, stencil.
 */
package com.draveria.minebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLSetupTest {
    /** A config whose sizes are red, green, blue, alpha, depth and stencil. */
    static class Config extends EGLConfig {
        final int[] sizes;

        Config(int... sizes) {
            this.sizes = sizes;
        }
    }

    /** An EGL that offers the given configs, in that order. */
    static EGL10 egl(Config... configs) {
        int[] attributes = {EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE,
                EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE};
        EGL10 egl = mock(EGL10.class);
        when(egl.eglChooseConfig(any(), any(), any(), anyInt(), any())).thenAnswer(call -> {
            if (call.getArgument(2) != null) {
                // Copies as many configs as the caller's length asks for; on the count query the
                // array is null and only the count is set.
                System.arraycopy(configs, 0, call.getArgument(2), 0, (int) call.getArgument(3));
            }
            call.<int[]>getArgument(4)[0] = configs.length;
            return true;
        });
        when(egl.eglGetConfigAttrib(any(), any(), anyInt(), any())).thenAnswer(call -> {
            for (int i = 0; i < attributes.length; i++) {
                if (attributes[i] == (int) call.getArgument(2)) {
                    // An attribute outside the six is not written, so the caller's array keeps
                    // whatever it held.
                    call.<int[]>getArgument(3)[0] = call.<Config>getArgument(1).sizes[i];
                }
            }
            return true;
        });
        return egl;
    }

    @Test
    public void chooserTakesExactColoursAndEnoughDepthAndStencil() {
        Config noStencil = new Config(5, 6, 5, 0, 24, 0);
        Config rgba8888 = new Config(8, 8, 8, 8, 24, 8);
        Config match = new Config(5, 6, 5, 0, 24, 8);
        MBConfigChooser chooser = new MBConfigChooser(5, 6, 5, 0, 16, 1);
        // noStencil fails on stencil 0 < 1 and rgba8888 on red 8 != 5, so the third config is
        // picked although it comes last; without it the result is null.
        assertEquals(match, chooser.chooseConfig(egl(noStencil, rgba8888, match), null));
        assertNull(chooser.chooseConfig(egl(noStencil, rgba8888), null));
    }

    @Test
    public void gl20SupportFollowsTheDevice() {
        Context context = RuntimeEnvironment.getApplication();
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        assertTrue(MBContextFactory.checkGL20Support(context));
        // 0x10001 is below the 0x20000 threshold, so the check must now fail.
        info.reqGlEsVersion = 0x10001;
        assertFalse(MBContextFactory.checkGL20Support(context));
    }
}
