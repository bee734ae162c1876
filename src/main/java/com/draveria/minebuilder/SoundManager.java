/*
 * Plays short sounds and one music track from file paths. A SoundPool holds short effects keyed by
 * path, with at most 3 playing at once. One MediaPlayer holds the track. onPause and onResume
 * remember whether music was paused, so that only music paused by them is started again.
 */
package com.draveria.minebuilder;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.TreeMap;

public class SoundManager {
	public static SoundManager instance = new SoundManager();

	private MediaPlayer music = null;
	private SoundPool sounds;
	private TreeMap<String, Integer> soundMap;
	private boolean musicPaused = false;

	public SoundManager() {
		sounds = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		soundMap = new TreeMap<String, Integer>();
	}

	public void loadSound(String name) {
		// The key is the path, and playSound needs the same string. Loading a path again replaces
		// its ID.
		soundMap.put(name, sounds.load(name, 1));
	}

	public void playSound(String name, float volume) {
		// Names that were never loaded play nothing.
		if (!soundMap.containsKey(name))
			return;
		int soundID = soundMap.get(name);
		sounds.play(soundID, volume, volume, 0, 0, 1);
	}

	public void setMusic(String name, boolean loop) {
		// The old track is always stopped and released. A null name simply means no music.
		if (music != null) {
			music.stop();
			music.release();
		}

		music = null;
		if (name != null) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(name);
				music = new MediaPlayer();

				music.setDataSource(fis.getFD());
				music.setLooping(loop);
				music.prepare();
				// Music plays at a fixed low volume, separate from the effects volume.
				music.setVolume(0.07f, 0.07f);
				music.start();
				fis.close();

			} catch (IOException ex) {
				ex.printStackTrace();
				if (music != null) {
					music.release();
				}
				music = null;
				try {
					if (fis != null) fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public void onPause() {
		if (music != null && music.isPlaying()) {
			music.pause();
			musicPaused = true;
		}
	}

	public void onResume() {
		// Music that was already stopped or ended before the pause does not restart.
		if (music != null && musicPaused) {
			music.start();
			musicPaused = false;
		}
	}

}
