/*
 * Tests the dialog web view. It loads a page and shows the load progress in the dialog's bar,
 * hiding the bar when loading ends. It toasts load errors and closes the dialog once a page whose
 * address holds the given path finishes.
 */
package com.draveria.minebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserViewTest {
    @Test
    public void pageInADialog() throws Exception {
        JNIActivity game = (JNIActivity) Launcher.start(JNIActivityTest.splashToGame());
        AlertDialog dialog = new AlertDialog.Builder(game).setView(R.layout.browser).show();
        ProgressBar bar = dialog.findViewById(R.id.browserprogress);
        // The browser is the bar's sibling at index 1 in the browser layout.
        WebBrowserView browser = (WebBrowserView) ((ViewGroup) bar.getParent()).getChildAt(1);
        browser.load(dialog, "https://example.org/login", "/welcome");
        assertEquals("https://example.org/login", shadowOf(browser).getLastLoadedUrl());

        WebChromeClient chrome = shadowOf(browser).getWebChromeClient();
        bar.setMax(1000);
        // At 100 the bar is hidden; below that it shows the share scaled to its maximum, so 45 on
        // a bar of 1000 gives 450.
        chrome.onProgressChanged(browser, 100);
        assertEquals(View.GONE, bar.getVisibility());
        chrome.onProgressChanged(browser, 45);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(450, bar.getProgress());

        WebViewClient client = shadowOf(browser).getWebViewClient();
        client.onReceivedError(browser, -2, "host lookup", "https://example.org/login");
        assertEquals("An error occured: host lookup", ShadowToast.getTextOfLatestToast());
        // Finishing the starting page leaves the dialog open.
        client.onPageFinished(browser, "https://example.org/login");
        assertTrue(dialog.isShowing());
        client.onPageFinished(browser, "https://example.org/welcome?user=1");
        assertFalse(dialog.isShowing());
    }
}
