/*
 * Shows a remote page full-screen in a `WebView` with JavaScript, DOM storage and file and content
 * access, keeping the screen on. File inputs on the page are served by the system file chooser:
 * `onShowFileChooser` keeps the page's callback and starts the chooser with request code 100, and
 * `onActivityResult` hands the picked URIs back and clears the callback. The back key walks the
 * `WebView` history before it leaves the activity.
 */
package ixnolix.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.playlist.ErrorLogger;

public class MyListActivity extends Activity {

    /**
     * The page's pending file-input callback; at most one is kept, and each must receive exactly
     * one value.
     */
    public ValueCallback<Uri[]> filePathCallback;
    WebView webView;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ErrorLogger.logMessage("onActivityResult");
        // `parseResult` yields null for a cancelled pick, and that null is still delivered so the
        // page's input can be used again.
        if (requestCode == 100) {
            if (filePathCallback == null) return;
            Uri[] uris = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            filePathCallback.onReceiveValue(uris);
            filePathCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ErrorLogger.logMessage("onBackPressed "+this.getClass().getSimpleName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // A plain `WebViewClient` keeps link navigation inside this `WebView` instead of handing
        // it to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        setContentView(webView);
        webView.setWebChromeClient(new WebChromeClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
                // A chooser request that is still open is answered with null before the new one
                // replaces it.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
                filePathCallback = callback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, 100);
                } catch (ActivityNotFoundException e) {
                    filePathCallback = null;
                    Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
        });
        webView.loadUrl("https://my.service.example");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ErrorLogger.logMessage("onDestroy "+this.getClass().getSimpleName());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous page while there is one; only from the first page does the key
        // reach the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        ErrorLogger.logMessage("onResume "+this.getClass().getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();
        ErrorLogger.logMessage("onStart "+this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ErrorLogger.logMessage("onStop "+this.getClass().getSimpleName());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
    }

}
