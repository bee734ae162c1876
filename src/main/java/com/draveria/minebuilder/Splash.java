/*
 * Shows a splash screen while a background thread prepares game files, then opens JNIActivity.
 * install writes the resource and save directory paths to a private file. It then compares the
 * build time of the installed APK's classes.dex with the one stored in a "version" file. When they
 * differ, copyFileOrDir and copyFile queue one copy thread per asset file, install starts and
 * joins them all, and the version file is rewritten only if no copy set the shared failed flag.
 * The progress bar's maximum grows as files are queued and its value as copies finish, both on the
 * UI thread.
 */
package com.draveria.minebuilder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Splash extends Activity {

	private ProgressBar progressBar;
    private Thread installer;
    /**
     * Filled by copyFile during install, then started, joined and cleared, so copyFile may only
     * run while this list exists.
     */
    private LinkedList<Thread> threads;
    private String resourceFileDir;
    /**
     * Both counters change only inside runOnUiThread callbacks.
     */
    private int progress;
    private int amount;
    /**
     * Set by any failed copy; it keeps the version file from being written, so the next launch
     * extracts again.
     */
    private boolean failed;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	setContentView(R.layout.splash);
        super.onCreate(savedInstanceState);
        progressBar=findViewById(R.id.progressBar);

        // Any exception from install finishes the activity with a toast instead of opening
        // JNIActivity.
        installer=new Thread(new Runnable() {
			private void sleep(long time){
		        try {
					Thread.sleep(time);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			@Override
			public void run() {
				try {
					install();
				}catch(Exception e){
					Splash.this.runOnUiThread(new Runnable(){ public void run(){
				        finish();
						Toast.makeText(Splash.this, "Error locating assets. Make sure your SD-Card is mounted.", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}});
					return;
				}
				sleep(200);
				final Intent intent=new Intent(Splash.this, JNIActivity.class);
				Splash.this.runOnUiThread(new Runnable(){ public void run(){
			        finish();
			        startActivity(intent);
			        // Zero animation ids switch activities without a transition.
			        overridePendingTransition(0,0);
				}});
			}
        });
        installer.start();
    }
    
    @Override
    protected void onStop(){
    	super.onStop();
		// The activity does not finish stopping until the installer thread has completed.
		try{ installer.join(); } catch(InterruptedException e){}
    }
    
    @SuppressLint("NewApi")
	private void install() throws IOException{
    	boolean newversion=false;
        //API>8 tries to get the internal external storage (sdcard) location, otherwise it gets the probable location of it.
    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD){
    		resourceFileDir=getExternalFilesDir(null).getAbsolutePath();
    	}else{
       		String packageName=getPackageName();
			File externalPath=Environment.getExternalStorageDirectory();
			resourceFileDir=new File(externalPath.getAbsolutePath()+"/Android/data/"+packageName+"/files").getPath();
    	}
        
        String savefileDir=Environment.getExternalStorageDirectory().getPath();
		// The file holds two writeUTF strings in this order, each ending in a slash: the resource
		// directory, then the save directory.
		DataOutputStream dos = new DataOutputStream(new FileOutputStream("data/data/com.draveria.minebuilder/dirs"));
        dos.writeUTF(resourceFileDir+"/");
        dos.writeUTF(savefileDir+"/");
        dos.close();

        //Check version information. If changed extract assets.
        File versionFile=new File(resourceFileDir, "version");
        // A missing version file counts as a first install; creating its parent also creates the
        // resource directory.
        if(!versionFile.exists()){
        	versionFile.getParentFile().mkdirs();
        	newversion=true;
        }else{
			FileInputStream fis=new FileInputStream(versionFile);
			DataInputStream dis=new DataInputStream(fis);
			long current_builddate=getBuildDate();
			long exported_builddate=dis.readLong();
			dis.close();
			fis.close();
			// The stale version file is deleted before copying, so an interrupted or failed
			// extraction leaves no version and the next start copies everything again.
			if(current_builddate!=exported_builddate){
				newversion=true;
				versionFile.delete();
			}
        }
        threads=new LinkedList<Thread>();
        // Copies only happen on a version change; otherwise the thread list stays empty and the
        // loops below do nothing.
        if(newversion){
            runOnUiThread(new Runnable(){ public void run(){
				progressBar.setVisibility(ProgressBar.VISIBLE);
			}});
            
        	AssetManager assetManager=this.getAssets();
    		copyFileOrDir(assetManager, "Armor");
    		copyFileOrDir(assetManager, "Data");
    		copyFileOrDir(assetManager, "Interface");
    		copyFileOrDir(assetManager, "Items");
    		copyFileOrDir(assetManager, "Models");
    		copyFileOrDir(assetManager, "Music");
    		copyFileOrDir(assetManager, "Shaders");
    		copyFileOrDir(assetManager, "Sounds");
    		copyFileOrDir(assetManager, "Structures");
    		copyFileOrDir(assetManager, "Scripts");
    		copyFileOrDir(assetManager, "Terrain");
    		copyFileOrDir(assetManager, "Textures");
        }

        //Start all threads and additionally wait for them (join). So the splash-screen stays there until everything is done.
        for(Thread t:threads){
        	t.start();
        }
        for(Thread t:threads){
        	try{
        		t.join();
        	}catch(InterruptedException e){}
        }
		threads=null;
		// The new build time is written only after every asset copy has succeeded.
		if(newversion && !failed){
			FileOutputStream fos=new FileOutputStream(versionFile);
			DataOutputStream versionOut=new DataOutputStream(fos);
            versionOut.writeLong(getBuildDate());
            versionOut.close();
            fos.close();
		}
    }
    
    /**
     * Uses the timestamp of the classes.dex entry in the installed APK as the build marker and
     * returns 0 on any error.
     */
    private long getBuildDate(){
    	long time;
		try {
			ApplicationInfo ai=getPackageManager().getApplicationInfo(getPackageName(), 0);
			ZipFile zf=new ZipFile(ai.sourceDir);
			ZipEntry ze=zf.getEntry("classes.dex");
			time=ze.getTime();	    
			zf.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			time=0;
		}
    	return time;
	}

	private void copyFileOrDir(AssetManager assetManager, String path) {
	    try {
	        // AssetManager.list returns an empty array for a plain file, so that path is copied as
	        // one file.
	        String[] assets=assetManager.list(path);
	        if (assets.length==0) {
	            copyFile(path);
	        } else {
	        	File dir=new File(resourceFileDir+"/"+path);
	            if(!dir.exists())dir.mkdir();
	            // Only the folder's direct entries are handed to copyFile; nothing below them is
	            // listed.
	            for (int i=0; i<assets.length; i++) {
	                if(!assets[i].equals("")){
	                	copyFile(path+"/"+assets[i]);
	                }
	            }
	        }
	    } catch (IOException ex) {
	        ex.printStackTrace();
	        failed=true;
	    }
	}

	private void copyFile(final String filename) {
        runOnUiThread(new Runnable(){ public void run(){
			// Each queued file raises the maximum by one; for example, 12 folders of 5 files give
			// a maximum of 60.
			progressBar.setMax(++amount);
		}});
		// The copy runs on its own thread, which is only queued here; install starts and joins it.
		Thread t=new Thread(new Runnable(){
			public void run(){
				AssetManager assetManager=Splash.this.getAssets();
		        InputStream in=null;
		        OutputStream out=null;
		        try {
		        	System.out.println(filename);
		            in=assetManager.open(filename);
		            out=new FileOutputStream(resourceFileDir+"/"+filename);
		            
		            byte[] buffer=new byte[4096];
		            int read;
		            // read returns -1 only at end of stream, so a zero-byte read just loops again.
		            while((read=in.read(buffer))>=0) {
		                if(read>0){
		                	out.write(buffer, 0, read);
		                }
		            }
		            in.close();
		            out.close();
		            runOnUiThread(new Runnable(){ public void run(){
		    			// Progress advances only after both streams closed without error, so
		    			// failed files leave the bar short of its maximum.
		    			progressBar.setProgress(++progress);
		    		}});
		    		
		        }catch (Exception e) {
		            e.printStackTrace();
		            failed=true;
		            try {
		            	if(in!=null)in.close();
		            	if(out!=null)out.close();
		            }catch (IOException ex) {}
		        }
		    }
		});
		threads.add(t);
	}

}
