/*
 * Tests the splash screen. On first run it copies assets into the app's external files dir and
 * writes a version file and a dirs file naming the resource and save folders, then starts the game
 * and finishes. A build already extracted skips the copy. A failed copy leaves no version file,
 * and a missing data dir ends Splash with a toast.
 */
package com.draveria.minebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private static Activity launch() throws Exception {
        return Launcher.start(new Intent(RuntimeEnvironment.getApplication(), Splash.class));
    }

    @Test
    public void extractsAssetsAndStartsTheGame() throws Exception {
        Launcher.DATA_DIR.mkdirs();
        // A copy that fails leaves no version, so the next start extracts again.
        File resources = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File blocked = new File(resources, "Sounds/click.ogg");
        // A directory where the file should go makes the copy of that file fail.
        blocked.mkdirs();
        launch();
        assertFalse(new File(resources, "version").exists());
        // The blocking folder is removed so the next launch can copy everything.
        blocked.delete();

        Activity splash = launch();
        ImageView image = splash.findViewById(R.id.imageView);
        assertEquals(R.drawable.splash, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertTrue(splash.findViewById(R.id.splash_root).isShown());
        ProgressBar bar = splash.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Twelve folders, one file each, are copied.
        assertEquals(12, bar.getMax());
        assertEquals(12, bar.getProgress());

        // The dirs file holds two UTF strings, each ending in a slash: the resource folder, then
        // external storage.
        try (DataInputStream dirs = new DataInputStream(new FileInputStream(new File(Launcher.DATA_DIR, "dirs")))) {
            assertEquals(resources.getAbsolutePath() + "/", dirs.readUTF());
            assertEquals(Environment.getExternalStorageDirectory().getPath() + "/", dirs.readUTF());
        }
        assertEquals(8, new File(resources, "version").length());
        File sound = new File(resources, "Sounds/click.ogg");
        assertEquals("sound", new String(Files.readAllBytes(sound.toPath())));
        assertTrue(splash.isFinishing());
        assertEquals(JNIActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // The same build again: nothing is extracted.
        sound.delete();
        splash = launch();
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.progressBar).getVisibility());
        assertFalse(sound.exists());
        assertEquals(JNIActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutTheDataDirItToastsAndEnds() throws Exception {
        // The dirs file goes first, because File.delete fails on a folder that is not empty.
        new File(Launcher.DATA_DIR, "dirs").delete();
        Launcher.DATA_DIR.delete();
        Activity splash = launch();
        assertEquals("Error locating assets. Make sure your SD-Card is mounted.", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
