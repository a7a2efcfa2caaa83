/*
 * Checks that MyListActivity loads the list page in its WebView and returns a file picked through
 * the WebView's file chooser. The test opens the chooser through the WebView's WebChromeClient
 * with a callback that records the answer, then feeds a result into onActivityResult as a picker
 * would.
 */
package ixnolix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = MyListActivityTest.ShadowFileChooserParams.class)
public class MyListActivityTest extends WithServer {

    /** The device's WebView provider reads the chooser's answer; Robolectric has none. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Gives the chosen file's address only for RESULT_OK with data; a cancelled or empty
            // result gives null.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
        }
    }

    @Test
    public void loadsTheListPageAndHandsBackTheChosenFile() {
        MyListActivity list = Robolectric.buildActivity(MyListActivity.class).setup().get();
        assertEquals("https://my.service.example", shadowOf(list.webView).getLastLoadedUrl());

        Uri[][] chosen = new Uri[1][];
        // Minimal chooser parameters: open one file of any type, and createIntent builds the
        // GET_CONTENT request the activity may launch.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        shadowOf(list.webView).getWebChromeClient().onShowFileChooser(list.webView, value -> chosen[0] = value, params);
        Uri file = Uri.parse("content://files/list.m3u");
        // The result arrives with request code 100, and the chosen URI must reach the callback
        // passed to onShowFileChooser unchanged.
        list.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, chosen[0]);
    }
}
