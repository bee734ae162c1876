/*
 * Subclass of Android's NativeActivity that keeps a static SoundManager and records the code of
 * the last key pressed, which getLastKey returns.
 */
package com.draveria.minebuilder;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;

@SuppressLint("NewApi")
public class NativeActivity extends android.app.NativeActivity {

	static public SoundManager sound = new SoundManager();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
	
	int last_key;

	public int getLastKey() {
		return last_key;
	}

    @Override
	public boolean dispatchKeyEvent(KeyEvent key) {
		int uni = key.getUnicodeChar();
		// Keys whose value is not within 0 to 127 leave last_key as it was. Delete is stored as
		// 127, and enter or D-pad center as 13.
		byte ascii = (byte) (key.getUnicodeChar(key.getMetaState()) & 127); // only ascii 127
		if (ascii == uni && key.getAction() == KeyEvent.ACTION_DOWN) {
			last_key = ascii;
		}
		
		if (key.getAction() == KeyEvent.ACTION_DOWN) {
			if(key.getKeyCode() == KeyEvent.KEYCODE_DEL) last_key = 127;
			if(key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) last_key = 13;
			if(key.getKeyCode() == KeyEvent.KEYCODE_ENTER) last_key = 13;
			
		}
		return super.dispatchKeyEvent(key);
	}
}
