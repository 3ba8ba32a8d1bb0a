/*
 * Robolectric checks of MainActivity's WebView. Starting the activity loads the web app with the
 * error text hidden. A failed main-frame request hides the progress bar and shows the error text.
 * The tests call the WebView client's callbacks themselves instead of waiting for a real page
 * load.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndLoadsTheWebApp() {
        // setup() drives the activity through create, start and resume, so onCreate has loaded the
        // URL and the updater has been resumed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // The shadow records the last URL passed to loadUrl.
        assertEquals(MainActivity.WEB_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.txtError).getVisibility());
    }

    @Test
    public void failedMainPageShowsTheError() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        View progressBar = activity.findViewById(R.id.progressBar);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Starting a page first makes the progress bar visible, so its later hiding can only come
        // from the error callback.
        client.onPageStarted(webView, MainActivity.WEB_URL, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        // A host-lookup failure on the main frame; the client puts its description into the error
        // text.
        client.onReceivedError(webView, mainFrame(), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(View.GONE, progressBar.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtError).getVisibility());
    }

    /**
     * The client reads only isForMainFrame, which is true here; the other answers just complete
     * the interface.
     */
    private static WebResourceRequest mainFrame() {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(MainActivity.WEB_URL); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
