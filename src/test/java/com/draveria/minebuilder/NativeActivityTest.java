/*
 * Checks that the native activity's last key follows key events: a letter gives its character, an
 * up event keeps the old value, delete gives 127, enter and d-pad centre give 13, and a d-pad
 * direction gives 0.
 */
package com.draveria.minebuilder;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeActivityTest {
    @Test
    public void lastKey() {
        // Its onCreate cannot run under Robolectric: the activity is built, not created.
        NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).get();
        activity.getWindow().getDecorView();
        // Each row holds an action, a key code and the expected last key.
        int[][] keys = {{KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, 'z'}, {KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 'z'},
                {KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 127}, {KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 13},
                {KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0}, {KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 13}};
        for (int[] key : keys) {
            activity.dispatchKeyEvent(new KeyEvent(key[0], key[1]));
            assertEquals(key[2], activity.getLastKey());
        }
    }
}
