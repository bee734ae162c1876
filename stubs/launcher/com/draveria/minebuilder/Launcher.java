/*
 * Stand-in for the Android launcher, run under Robolectric: not part of the app. It makes the
 * app's data dir (Android makes it at install), starts Splash, or ModInstaller with the zip given
 * as -Dmod=PATH, lets each activity's threads finish, follows each started activity until none
 * starts another, and prints each screen. Run: mvn -q test -Dtest=Launcher
 */
package com.draveria.minebuilder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    static final File DATA_DIR = new File("data/data/com.draveria.minebuilder");

    @Test
    public void launch() throws Exception {
        DATA_DIR.mkdirs();
        new File(DATA_DIR, "dirs").delete();
        String mod = System.getProperty("mod");
        Intent intent = mod == null
                ? new Intent(RuntimeEnvironment.getApplication(), Splash.class)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(mod)), RuntimeEnvironment.getApplication(), ModInstaller.class);
        while (intent != null) {
            Activity activity = start(intent);
            print(activity);
            // Only one started intent is taken from each activity, and the activity that started
            // it is never paused or stopped here, whereas Android runs every activity started and
            // pauses the one before.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    /** Creates, starts and resumes the activity the intent names, then waits for its threads. */
    static Activity start(Intent intent) throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // A GL thread waits for a surface, which never comes here.
            if (!before.contains(thread) && !thread.getName().startsWith("GLThread")) {
                thread.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void print(Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        printView(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        File dirs = new File(DATA_DIR, "dirs");
        if (dirs.exists()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(dirs))) {
                System.out.println("dirs: resources " + in.readUTF() + ", saves " + in.readUTF());
            }
        }
        printFiles(activity.getExternalFilesDir(null), activity.getExternalFilesDir(null));
    }

    private static void printView(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            line += " @id/" + view.getResources().getResourceEntryName(view.getId());
        }
        line += view.getVisibility() == View.VISIBLE ? " visible" : view.getVisibility() == View.INVISIBLE ? " invisible" : " gone";
        if (view instanceof ProgressBar) {
            line += " " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printView(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static void printFiles(File root, File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                printFiles(root, child);
            }
        } else {
            System.out.println("file: " + root.toURI().relativize(file.toURI()) + " (" + file.length() + " bytes)");
        }
    }
}
