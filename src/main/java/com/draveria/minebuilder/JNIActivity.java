/*
 * Hosts the game's native code in a full-screen GL view and passes platform events to it. The
 * native library is loaded once per process, and this activity is the renderer of its own
 * GLSurfaceView: surface and frame callbacks go straight to native methods. Touch, key, gamepad
 * and home events go to native code as well, and OuyaController sees them first when that class
 * exists. Native code can open, close, fill and read a hidden EditText that serves as the soft
 * keyboard. A layout listener works out the keyboard height and moves the GL view up so the spot
 * given by native code stays visible.
 */
package com.draveria.minebuilder;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.Renderer;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import tv.ouya.console.api.OuyaController;

public class JNIActivity extends Activity implements Renderer {
    // Loads the native 'minebuilder' library on application startup.
    static {
        System.loadLibrary("minebuilder");
    }

    /**
     * The newest activity; onCreate finishes any older one, so only one runs at a time.
     */
    private static JNIActivity runningInstance;

    /**
     * Set in onCreate by probing for the OuyaController class, so its static methods are only
     * called when the class can be loaded.
     */
    private boolean ouyaAvailable;

    private RelativeLayout layout;
    public SoundManager sound;
    private GLSurfaceView view;
    private EditText kbfield;
    /**
     * Latest text of kbfield. It is written on the UI thread and read through getKeyboardContent,
     * so every access holds kbLock.
     */
    private String kbtext = "";
    private final Object kbLock = new Object();
    private boolean keyboardActive;
    private boolean handlerSet;
    /**
     * Height in pixels that the root view loses to the visible frame, from the last layout pass. A
     * rise means the keyboard opened and a drop means it closed.
     */
    private int keyboardSize;
    /**
     * Pixel row of the view, set by native code through showKeyboard or updateKeyboard, that must
     * stay above the keyboard.
     */
    private int keyboardY;

    /**
     * Code of the last key pressed, set in dispatchKeyEvent: 127 for delete, 13 for enter or D-pad
     * center, or an ASCII value.
     */
    public int last_key;

    /**
     * Last stick values from onGenericMotionEvent: left stick in x1/y1, right stick in x2/y2.
     */
    float x1 = 0, y1 = 0, x2 = 0, y2 = 0;
    public boolean fixedfunction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A second launch would otherwise leave two activities sharing the static runningInstance
        // and the native library.
        if (runningInstance != null) {
            runningInstance.finish();
        }

        runningInstance = this;

        try {
            Class.forName("tv.ouya.console.api.OuyaController");
            ouyaAvailable = true;
        } catch (ClassNotFoundException e) {
            ouyaAvailable = false;
        }
        layout = new RelativeLayout(this);
        sound = new SoundManager();
        view = new GLSurfaceView(this);
        kbfield = new EditText(this);

        initKeyboard(kbfield);
        initView(view);

        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);

        // kbfield is added first, so the full-size GL view is drawn on top of it and the field is
        // never seen.
        layout.addView(kbfield);
        layout.addView(view);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        setContentView(layout);
        enterImmersiveMode();

        layout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                //r will be populated with the coordinates of your view that area still visible.
                Rect r = new Rect();
                layout.getWindowVisibleDisplayFrame(r);

                int screenHeight = layout.getRootView().getHeight();
                int heightDifference = screenHeight - (r.bottom - r.top);
                // Example: root height 1920 and visible frame 1920 minus 800 give 800. Since 800
                // is more than 0, the keyboard counts as open and the view moves up. When the
                // keyboard closes, the difference falls back and the margins are cleared. An equal
                // value does nothing.
                if (heightDifference > keyboardSize) {
                    keyboardSize = heightDifference;
                    keyboardActive = true;
                    shiftView();
                } else if (heightDifference < keyboardSize) {
                    keyboardSize = heightDifference;
                    keyboardActive = false;

                    final ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(view.getLayoutParams());
                    margin.setMargins(0, 0, 0, 0);
                    view.setLayoutParams(new LayoutParams(margin));
                    onKeyboardDismissed();
                    enterImmersiveMode();
                }
            }
        });
    }

    /**
     * Moves the GL view up so that keyboardY stays visible above the open keyboard.
     */
    private void shiftView() {
        float viewH = view.getHeight();

        // Some default part of the keyboard height that is above the button
        // in case keyboardY is lying
        final int offset = 32;

        // Calculate the distance between keyboard plus the offset above the button we want to see
        int diff = (int) (keyboardY + offset - (viewH - keyboardSize));

        if (diff < 0) {
            diff = 0;
        }
        // The view never moves by more than the keyboard height, so the top of the picture cannot
        // be pushed further off screen than the keyboard covers.
        if (diff > keyboardSize) {
            diff = keyboardSize;
        }

        final ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(view.getLayoutParams());

        // The negative top margin and the equal bottom margin move the whole view up by diff and
        // keep its height.
        margin.setMargins(0, -diff, 0, diff);
        view.setLayoutParams(new LayoutParams(margin));
    }

    /**
     * Like showKeyboard, y is a fraction of the view height.
     */
    public void updateKeyboard(final float y) {
        // View sizes and layout params may only be changed on the UI thread, so the work is posted
        // there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: y 0.75 on a 1200-pixel view gives row 900.
                keyboardY = (int) (y * view.getHeight());
                if (keyboardActive) {
                    shiftView();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The GLSurfaceView must be paused with the activity so it can free its EGL context.
        // Native code is then told through onHome.
        sound.onPause();
        view.onPause();
        onHome();
    }


    @Override
    protected void onResume() {
        super.onResume();
        sound.onResume();
        view.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An older instance that is destroyed after its replacement starts must not clear the new
        // reference.
        if (runningInstance == this) {
            runningInstance = null;
        }
    }

    private void initView(GLSurfaceView view) {
        MBContextFactory factory = new MBContextFactory(this);
        // The result also picks the last argument passed to MBConfigChooser: 0 when true and 1
        // when false.
        fixedfunction = MBContextFactory.checkGL20Support(this);
        view.setKeepScreenOn(true);
        // RGB_565 matches the 5/6/5 colour bits asked of the config chooser.
        view.getHolder().setFormat(PixelFormat.RGB_565);
        view.setEGLContextFactory(factory);
        view.setEGLConfigChooser(new MBConfigChooser(5, 6, 5, 0, 16, fixedfunction ? 0 : 1));
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Native code decides if the touch is used; the return value tells Android whether
                // the event was handled.
                return onSpareTouchEvent(event);
            }
        });

        view.setRenderer(this);
    }

    private void initKeyboard(EditText field) {
        // This input type is meant to keep keyboards from offering suggestions and corrections for
        // the text.
        field.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Keeps the keyboard from opening its own full-screen edit box in landscape, so the game
        // stays visible.
        field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        field.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, such as Done or Enter, goes to native code and counts as
                // handled.
                onKeyboardReturn();
                return true;
            }
        });
        field.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                synchronized (kbLock) {
                    kbtext = s.toString();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void showKeyboard(final float y) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                kbfield.requestFocus();
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_FORCED opens the keyboard even though the field is not visible and the
                // request does not come from a touch.
                im.showSoftInput(kbfield, InputMethodManager.SHOW_FORCED);

                keyboardY = (int) (y * view.getHeight());
            }
        });
    }

    public void closeKeyboard() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden through the GL view's window token. Closing it later
                // triggers the layout listener, which resets the margins and calls
                // onKeyboardDismissed.
                im.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

    public void setKeyboardContent(final String content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                kbfield.setText(content);
                // The cursor goes after the new text. setText also fires onTextChanged, so kbtext
                // follows.
                kbfield.setSelection(content.length());
            }
        });
    }

    public void openUrl(final String url)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    /**
     * Returns the current content of the virtual keyboard
     */
    public String getKeyboardContent() {
        synchronized (kbLock) {
            return kbtext;
        }
    }

    /**
     * @return The SoundManager instance
     */
    public SoundManager getSoundManager() {
        return sound;
    }

    public int getDotsPerInch() {
        final int dpi = getResources().getDisplayMetrics().densityDpi;
        // Writes the density to standard output each time it is called.
        System.out.println("Starting minebuilder with a dpi of: " + dpi);
        return dpi;
    }

    @Override
    public native void onSurfaceCreated(GL10 gl, EGLConfig config);

    @Override
    public native void onSurfaceChanged(GL10 gl, int width, int height);

    @Override
    public void onDrawFrame(GL10 gl) {
        // Forwards each frame to the native method that takes no arguments.
        onDrawFrame();
    }

    public native void onHome();

    public native void onDrawFrame();

    public native void onKeyboardReturn();

    public native void onKeyboardDismissed();

    public native boolean onSpareTouchEvent(MotionEvent e);

    @Override
    public boolean dispatchKeyEvent(KeyEvent key) {
        int uni = key.getUnicodeChar();
        // The byte equals the code only for characters 0 to 127. For example, 'a' (97) is kept and
        // 'é' (233) is dropped. Keys without a character give 0, so they set last_key to 0.
        byte ascii = (byte) (key.getUnicodeChar() & 127);
        if (ascii == uni && key.getAction() == KeyEvent.ACTION_DOWN) {
            last_key = ascii;
        }

        if (key.getAction() == KeyEvent.ACTION_DOWN) {
            if (key.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                last_key = 127;
            }
            if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                last_key = 13;
            }
            if (key.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                last_key = 13;
            }

        }
        // last_key is only recorded. Normal dispatch still goes on to onKeyDown, onKeyUp and the
        // focused view.
        return super.dispatchKeyEvent(key);
    }

    public native boolean onSpareKeyUp(int keycode, KeyEvent e);

    public native boolean onSpareKeyDown(int keycode, KeyEvent e);

    public native void onThumbs(float x1, float y1, float x2, float y2);

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // OuyaController gets each event when present, and its result is kept for the final
        // return.
        boolean hit = false;
        if (ouyaAvailable) {
            hit = OuyaController.onGenericMotionEvent(event);
        }
        // Both sticks of a gamepad go to native code: the left one as x1/y1, the right one as x2/y2.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 && event.getAction() == MotionEvent.ACTION_MOVE) {
            x1 = event.getAxisValue(MotionEvent.AXIS_X);
            y1 = event.getAxisValue(MotionEvent.AXIS_Y);
            x2 = event.getAxisValue(MotionEvent.AXIS_Z);
            y2 = event.getAxisValue(MotionEvent.AXIS_RZ);
            onThumbs(x1, y1, x2, y2);
            // Joystick moves are always consumed once native code has the values.
            return true;
        }
        return hit || super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean hit = false;
        boolean spare = false;
        if (ouyaAvailable) {
            hit = OuyaController.onKeyDown(keyCode, event);
        }
        // Native code gets every key, including volume keys and back.
        spare = onSpareKeyDown(keyCode, event);

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Volume keys return false so the system changes the volume. Immersive mode is set
            // again after 500 ms, once the volume panel may have shown the system bars.
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    enterImmersiveMode();
                }
            }, 500);
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // If native code does not use back, the whole process ends instead of only closing the
            // activity.
            if (!spare) {
                System.exit(0);
                return spare;
            }
        }

        return hit || spare || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean hit = false;
        boolean spare = false;
        if (ouyaAvailable) {
            hit = OuyaController.onKeyUp(keyCode, event);
        }
        spare = onSpareKeyUp(keyCode, event);

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Volume releases are left to the system, the same as presses.
            return false;
        }

        return hit || spare || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog or the keyboard closes, brings the system
        // bars back, so they are hidden again.
        if (hasFocus) {
            enterImmersiveMode();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enterImmersiveMode() {
        // The immersive flags exist only from API 19; older devices keep the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Moves focus from kbfield to the layout.
            layout.requestFocus();
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            // Set the content to appear under the system bars so that the
                            // content doesn't resize when the system bars hide and show.
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    // Hide navigation bar
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    // Hide status bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN

            );
        }
    }
}
