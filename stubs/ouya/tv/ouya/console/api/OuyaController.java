/*
 * Stand-in for the OUYA SDK's OuyaController, which no registry serves: only the static members
 * that MineBuilder calls. No OUYA controller is attached here, so it handles nothing.
 */
package tv.ouya.console.api;

import android.view.KeyEvent;
import android.view.MotionEvent;

public class OuyaController {
    public static boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public static boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public static boolean onGenericMotionEvent(MotionEvent event) {
        return false;
    }
}
