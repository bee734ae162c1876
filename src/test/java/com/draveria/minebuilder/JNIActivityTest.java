/*
 * Drives the game activity under Robolectric through a subclass that records each engine callback
 * as a string, so tests can check which callbacks fire and in what order. Each test starts the
 * game with the intent Splash produces. It then takes the root layout under the content view,
 * whose first child is the text field for the soft keyboard and whose second is the GL view. The
 * tests cover lifecycle and music, keys, the soft keyboard's shift of the view, gamepad sticks and
 * opening links.
 */
package com.draveria.minebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JNIActivityTest {
    /** The game screen with the engine's calls recorded in place of the native engine. */
    public static class EngineSpy extends JNIActivity {
        /**
         * GLViewSpy writes to this same list through the view's context, so GL and engine calls
         * appear in one order.
         */
        final List<String> calls = new ArrayList<>();

        @Override public void onHome() { calls.add("home"); }
        @Override public void onKeyboardReturn() { calls.add("return"); }
        @Override public void onKeyboardDismissed() { calls.add("dismissed"); }
        @Override public boolean onSpareTouchEvent(MotionEvent e) { calls.add("touch"); return true; }
        @Override public boolean onSpareKeyDown(int keycode, KeyEvent e) { calls.add("down " + keycode); return true; }
        @Override public boolean onSpareKeyUp(int keycode, KeyEvent e) { calls.add("up " + keycode); return true; }
        @Override public void onThumbs(float x1, float y1, float x2, float y2) { calls.add("thumbs " + x1 + " " + y1 + " " + x2 + " " + y2); }
    }

    /** Records the GL view's pause and resume with the engine's calls; Robolectric's own shadow drops them. */
    @Implements(GLSurfaceView.class)
    public static class GLViewSpy extends ShadowGLSurfaceView {
        @RealObject GLSurfaceView real;

        /**
         * The cast holds only while the view's context is the EngineSpy itself.
         */
        @Implementation protected void onPause() { ((EngineSpy) real.getContext()).calls.add("gl pause"); }
        @Implementation protected void onResume() { ((EngineSpy) real.getContext()).calls.add("gl resume"); }
    }

    private ActivityController<EngineSpy> controller;
    private EngineSpy game;
    private RelativeLayout layout;
    private GLSurfaceView view;

    /** Starts the game as Splash does. */
    static Intent splashToGame() throws Exception {
        Launcher.DATA_DIR.mkdirs();
        // Launcher.start runs Splash to its end, and the intent it started for the game is reused,
        // so the game gets whatever Splash put in it.
        Intent intent = shadowOf(Launcher.start(new Intent(RuntimeEnvironment.getApplication(), Splash.class))).getNextStartedActivity();
        assertEquals(JNIActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Before
    public void startGame() throws Exception {
        controller = Robolectric.buildActivity(EngineSpy.class, splashToGame()).setup();
        game = controller.get();
        // Child 0 of the content frame is the game's RelativeLayout; inside it, child 1 is the GL
        // view, so a change to that order breaks these lookups.
        layout = (RelativeLayout) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        view = (GLSurfaceView) layout.getChildAt(1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int shift() {
        // The view is moved up by a negative top margin, so this returns the upward shift in
        // pixels, or 0 when the view sits in place.
        return -((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
    }

    @Test
    @Config(shadows = GLViewSpy.class)
    public void gameScreen() throws Exception {
        assertTrue(layout.getChildAt(0) instanceof EditText);
        // The field is private, so reflection reads it.
        assertTrue((boolean) ReflectionHelpers.getField(game, "ouyaAvailable"));
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(immersive, game.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        // Players only sees players created after it is built, so it must come before setMusic.
        SoundManagerTest.Players players = new SoundManagerTest.Players();
        game.sound.setMusic(File.createTempFile("track", ".ogg").getPath(), true);
        controller.pause();
        // Setup resumes the GL view before the touch; pausing the game pauses the GL view and then
        // calls onHome.
        assertEquals("[gl resume, touch, gl pause, home]", game.calls.toString());
        assertFalse(players.get(0).isPlaying());
        controller.resume();
        assertTrue(players.get(0).isPlaying());
        // Index 4 is the first call after the pause's home.
        assertEquals("gl resume", game.calls.get(4));
    }

    @Test
    public void keys() {
        // Each row holds an action, a key code and the expected last_key: an up event keeps the
        // previous value, delete gives 127, enter and d-pad centre give 13, and a d-pad direction
        // gives 0.
        int[][] keys = {{KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 'a'}, {KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B, 'a'},
                {KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 127}, {KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 13},
                {KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0}, {KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 13}};
        for (int[] key : keys) {
            game.dispatchKeyEvent(new KeyEvent(key[0], key[1]));
            assertEquals(key[2], game.last_key);
        }

        // The engine takes every key, but volume keys stay the system's.
        KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // The UI flags are cleared so the test can see the key handling bring immersive mode back.
        game.getWindow().getDecorView().setSystemUiVisibility(0);
        // Both handlers return false so the system still gets the volume key, yet the spare
        // handlers still saw it as code 24.
        assertFalse(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
        assertFalse(game.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, volume));
        assertTrue(game.calls.containsAll(Arrays.asList("down 24", "up 24")));
        // The flags come back after a delay, and half a second of looper time covers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue((game.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void softKeyboard() {
        InputMethodManager im = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
        game.setKeyboardContent("hello");
        game.showKeyboard(1f);
        idle();
        assertEquals("hello", game.getKeyboardContent());
        assertTrue(shadowOf(im).isSoftInputVisible());

        // A 200 px keyboard opens: the view moves up by no more than that.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int height = ShadowDisplay.getDefaultDisplay().getHeight();
        // Robolectric opens no real keyboard, so the test shrinks the display by 200 px and fires
        // a global layout to make the game measure one.
        display.setHeight(height - 200);
        layout.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(200, shift());
        game.updateKeyboard(0f);
        idle();
        assertEquals(0, shift());
        game.updateKeyboard(0.75f);
        idle();
        // With 0.75 the expected shift is 0.75 of the view height plus 32, less the visible height
        // left: for a 480 px view, 360 + 32 - 280 = 112.
        assertEquals((int) (0.75f * view.getHeight() + 32 - (view.getHeight() - 200)), shift());

        display.setHeight(height);
        layout.getViewTreeObserver().dispatchOnGlobalLayout();
        // With the full height back, the shift falls to 0.
        assertEquals(0, shift());
        game.closeKeyboard();
        idle();
        assertFalse(shadowOf(im).isSoftInputVisible());
        ((EditText) layout.getChildAt(0)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // This test installs no GLViewSpy, so the list holds only the keyboard calls:
        // closeKeyboard's dismissed, then the done action's return.
        assertEquals("[dismissed, return]", game.calls.toString());
    }

    @Test
    public void gamepadSticks() {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        coords.setAxisValue(MotionEvent.AXIS_Y, -0.25f);
        coords.setAxisValue(MotionEvent.AXIS_Z, 1f);
        coords.setAxisValue(MotionEvent.AXIS_RZ, -1f);
        long now = SystemClock.uptimeMillis();
        // A single pointer from a joystick source; its X, Y, Z and RZ axes reach onThumbs as x1,
        // y1, x2 and y2.
        MotionEvent stick = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
        assertTrue(game.dispatchGenericMotionEvent(stick));
        assertEquals("[thumbs 0.5 -0.25 1.0 -1.0]", game.calls.toString());
        assertEquals(-1f, game.y2, 0f);
        MotionEvent hover = MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0);
        hover.setSource(InputDevice.SOURCE_MOUSE);
        // A mouse hover is left unhandled, and onThumbs is not called.
        assertFalse(game.onGenericMotionEvent(hover));
        assertEquals(1, game.calls.size());
    }

    @Test
    public void engineServices() {
        game.openUrl("https://example.org/help");
        idle();
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://example.org/help", page.getDataString());
        assertEquals(160, game.getDotsPerInch());
    }
}
