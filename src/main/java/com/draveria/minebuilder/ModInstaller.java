/*
 * Unpacks a mod zip, whose path is given in the launching intent's data, into the "Mod" folder
 * under the app's external files directory. Then it returns to the Splash activity. onCreate shows
 * the splash layout and runs the extraction on a worker thread. That thread first deletes the old
 * "Mod" folder. It posts progress after each entry and switches activity on the UI thread, even if
 * the zip cannot be read.
 */
package com.draveria.minebuilder;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ModInstaller extends Activity implements Runnable {
    private ProgressBar progressBar;
    private File modFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // Only the path of the intent's Uri is used, so the data must point to a local file.
        modFile = new File(getIntent().getData().getPath());
        progressBar = findViewById(R.id.progressBar);
        new Thread(this).start();
    }

    /**
     * Called from the worker thread for each zip entry, so it posts to the UI thread.
     */
    private void setProgress(final int progress, final int max) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                progressBar.setMax(max);
            }
        });
    }

    private void done() {
        // Runs whether or not extraction worked, so the user always returns to Splash.
        final Intent intent = new Intent(this, Splash.class);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

    }

    // Rejects zip entries that would resolve outside the target directory
    private static boolean isInsideDir(File dir, File file) {
        try {
            // Adding the separator makes the check reject the folder itself and siblings such as
            // "Mod2". An entry "../x" resolves to the parent folder and fails.
            return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    // Deletes a file, or a folder with all it holds
    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, so only that path is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    @Override
    public void run() {

        try {
            ZipFile modZip = new ZipFile(modFile);

            File exportFileDir;

            int prog = 0;
            // getExternalFilesDir exists only from API 8. Older devices build the same folder path
            // by hand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                exportFileDir = new File(getExternalFilesDir(null).getAbsolutePath());
            } else {
                String packageName = getPackageName();
                File externalPath = Environment.getExternalStorageDirectory();
                exportFileDir = new File(externalPath.getAbsolutePath()
                        + "/Android/data/" + packageName + "/files");
            }

            exportFileDir = new File(exportFileDir, "Mod");

            // Deleting first means files from an earlier mod do not remain.
            delete(exportFileDir);
            exportFileDir.mkdirs();

            Enumeration<? extends ZipEntry> modEnum = modZip.entries();
            while (modEnum.hasMoreElements()) {
                ZipEntry modEntry = modEnum.nextElement();
                // The first character must be neither '_' nor '.'. This skips names such as
                // "__MACOSX/a" and ".hidden", and any entry that would land outside the folder.
                if (modEntry.getName().matches("[^_\\.]+.*")
                        && isInsideDir(exportFileDir, new File(exportFileDir, modEntry.getName()))) {
                    if (modEntry.isDirectory()) {
                        File exportDir = new File(exportFileDir + "/" + modEntry.getName());
                        exportDir.mkdirs();
                    } else {
                        File exportFile = new File(exportFileDir + "/" + modEntry.getName());
                        // A zip need not hold an entry for each folder, so the parent is made here.
                        exportFile.getParentFile().mkdirs();
                        InputStream in = null;
                        OutputStream out = null;
                        try {
                            in = modZip.getInputStream(modEntry);
                            out = new FileOutputStream(exportFile);

                            byte[] buffer = new byte[4096];
                            int size;
                            // read returns -1 at the end of the stream. A read of 0 bytes writes
                            // nothing.
                            while ((size = in.read(buffer)) >= 0) {
                                if (size > 0) {
                                    out.write(buffer, 0, size);
                                }
                            }
                            in.close();
                            out.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            try {
                                if (in != null) in.close();
                                if (out != null) out.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }

                // Skipped entries also count, so the bar reaches modZip.size() at the end.
                prog++;
                setProgress(prog, modZip.size());
            }
            modZip.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        done();
    }

}
