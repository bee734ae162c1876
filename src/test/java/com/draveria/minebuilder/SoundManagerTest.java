/*
 * Tests the game's sound manager. Short sounds play from a SoundPool by path. Music plays on one
 * MediaPlayer at a time, which a new track replaces and which pauses and resumes with the manager.
 * Players records each MediaPlayer created after it is built, so the test can check their states.
 */
package com.draveria.minebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
    /** The media players that are created from now on, each with a one-second track. */
    static class Players extends ArrayList<MediaPlayer> {
        Players() {
            // MediaInfo(1000, 0) gives every source a 1000 ms track that prepares with no delay.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            ShadowMediaPlayer.setCreateListener((player, shadow) -> add(player));
        }

        State state(int i) {
            return shadowOf(get(i)).getState();
        }
    }

    @Test
    public void soundsAndMusic() throws Exception {
        SoundManager manager = ((JNIActivity) Launcher.start(JNIActivityTest.splashToGame())).getSoundManager();
        manager.loadSound("click.ogg");
        // A sound that was never loaded is not played.
        manager.playSound("never.ogg", 1f);
        manager.playSound("click.ogg", 0.5f);
        SoundPool pool = ReflectionHelpers.getField(manager, "sounds");
        assertTrue(shadowOf(pool).wasPathPlayed("click.ogg"));
        assertFalse(shadowOf(pool).wasPathPlayed("never.ogg"));

        Players players = new Players();
        String first = File.createTempFile("first", ".ogg").getPath();
        manager.setMusic(first, true);
        assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
        assertEquals(0.07f, shadowOf(players.get(0)).getLeftVolume(), 0f);
        manager.setMusic(File.createTempFile("second", ".ogg").getPath(), false);
        // New music releases the old player, whose state goes to END.
        assertEquals(State.END, players.state(0));
        assertTrue(players.get(1).isPlaying() && !players.get(1).isLooping());

        manager.onPause();
        assertEquals(State.PAUSED, players.state(1));
        manager.onResume();
        assertEquals(State.STARTED, players.state(1));
        // A player that is already paused when the manager pauses is not restarted by the
        // manager's resume.
        players.get(1).pause();
        manager.onPause();
        manager.onResume();
        assertEquals(State.PAUSED, players.state(1));

        manager.setMusic(null, false);
        assertEquals(State.END, players.state(1));
        // A path that does not exist creates no player, so the count stays 2.
        manager.setMusic("missing.ogg", true);
        assertEquals(2, players.size());
    }
}
