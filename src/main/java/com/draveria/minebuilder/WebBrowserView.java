/*
 * Shows a web page inside a dialog and drives the dialog's progress bar while it loads. When a
 * finished page's URL contains a given substring, it calls native code and closes the dialog. load
 * must run before page events arrive, since both clients read the dialog and substring it stores.
 */
package com.draveria.minebuilder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

@SuppressLint({ "SetJavaScriptEnabled", "ViewConstructor" })
public class WebBrowserView extends WebView {

	private AlertDialog dialog;
	private String waitFor;
	
	public WebBrowserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWebViewClient(new WebClient());
		setWebChromeClient(new ChromeClient());
		getSettings().setJavaScriptEnabled(true);
	}
	
	public void load(AlertDialog dialog, String address, String waitFor) {
		this.dialog = dialog;
		this.waitFor = waitFor;
		loadUrl(address);
	}
	
	private class ChromeClient extends WebChromeClient {		
		@Override
		public void onProgressChanged(WebView view, int progress) {
			ProgressBar bar = dialog.findViewById(R.id.browserprogress);
			if (progress != 100 && bar.getVisibility() == ProgressBar.GONE) {
				bar.setVisibility(ProgressBar.VISIBLE);
			}
			// Scales the 0–100 progress to the bar's own maximum; for example, 50 with a maximum
			// of 1000 gives 500.
			bar.setProgress((int) ((progress / 100.0f) * bar.getMax()));
			if (progress == 100) {
				bar.setVisibility(ProgressBar.GONE);
			}
		}
	}
	
	private class WebClient extends WebViewClient {
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// This is a substring match, so redirects whose URLs carry extra parts still match.
			if (url.contains(waitFor)) {
				callback();
				dialog.dismiss();
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Load errors only show a short toast and leave the dialog open.
			Toast.makeText(getContext(), "An error occured: " + description, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	// Implemented in native code, with no Java body.
	private static native void callback();

}
