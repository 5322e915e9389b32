/*
 * An activity whose only view is a WebView with JavaScript enabled, opening a downloaded magazine
 * from local files.
 */
package com.lanvavio.anderlechtkiosk.androidapp.view;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a downloaded magazine: index.html of the content folder given in the extra "dir".
 */
public class MagazineView extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The content lies in the app's external cache folder, read through file:// URLs.
        webView.getSettings().setAllowFileAccess(true);
        setContentView(webView);
        webView.loadUrl("file://" + getIntent().getStringExtra("dir") + "index.html");
    }
}
