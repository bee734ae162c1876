/*
 * Tests the mod installer. A zip opened with a view intent is unpacked into the Mod folder of the
 * app's external files dir, and a second mod replaces the first. The run ends by starting Splash
 * both for a real zip and for a file that is not one.
 */
package com.draveria.minebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModInstallerTest {
    private static Activity install(File mod) throws Exception {
        Activity installer = Launcher.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(mod),
                RuntimeEnvironment.getApplication(), ModInstaller.class));
        // Launcher.start waits for the installer's threads, so the Splash intent is ready to check
        // at once.
        assertEquals(Splash.class.getName(), shadowOf(installer).getNextStartedActivity().getComponent().getClassName());
        return installer;
    }

    @Test
    public void unpacksTheModThenReturnsToSplash() throws Exception {
        File mod = File.createTempFile("mod", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mod))) {
            // The entries are a folder, a file in it, a name starting with an underscore, a hidden
            // name and a path that climbs out; only the folder and its file may appear under Mod.
            for (String name : new String[] {"Textures/", "Textures/stone.txt", "_notes.txt", ".hidden", "Textures/../../escape.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    zip.write(name.getBytes());
                }
            }
        }
        Activity installer = install(mod);
        File files = installer.getExternalFilesDir(null);
        assertEquals("Textures/stone.txt", new String(Files.readAllBytes(new File(files, "Mod/Textures/stone.txt").toPath())));
        assertEquals("[Textures]", Arrays.toString(new File(files, "Mod").list()));
        // Mod/Textures/../../escape.txt would resolve to files/escape.txt, which must not exist.
        assertFalse(new File(files, "escape.txt").exists());
        ProgressBar bar = installer.findViewById(R.id.progressBar);
        // Progress counts all five entries, the skipped ones included.
        assertEquals(5, bar.getProgress());
        assertEquals(5, bar.getMax());

        // A second mod replaces the first; its file's folder has no entry of its own.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mod))) {
            zip.putNextEntry(new ZipEntry("Sounds/click.ogg"));
        }
        install(mod);
        // The old Textures folder is gone, and Sounds is made from the file's path alone.
        assertEquals("[Sounds]", Arrays.toString(new File(files, "Mod").list()));
        assertTrue(new File(files, "Mod/Sounds/click.ogg").isFile());
    }

    @Test
    public void aFileThatIsNoZipStillReturnsToSplash() throws Exception {
        File mod = File.createTempFile("mod", ".zip");
        Files.write(mod.toPath(), "not a zip".getBytes());
        install(mod);
    }
}
