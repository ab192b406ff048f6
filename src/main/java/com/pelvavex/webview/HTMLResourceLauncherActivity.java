/*
 * Shows one HTML resource full-screen in a WebView. onCreate reads the "path" extra and wires the
 * close button, and onStart configures the WebView and loads that path. MCEWebviewFragment starts
 * this activity for .html and .htm resources.
 */
package com.pelvavex.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

public class HTMLResourceLauncherActivity extends Activity {
    WebView _webview;
    String _resPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_resource_launcher);
        Intent intent = getIntent();
        _resPath = intent.getStringExtra("path");

        // layout
        ImageButton closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onBackPressed finishes the activity first; the WebView is then destroyed to
                // release it.
                onBackPressed();
                if (_webview != null) {
                    _webview.destroy();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The null check limits setup and loading to the first start, so returning to the activity
        // keeps the current page.
        if (_webview == null) {
            _webview = findViewById(R.id.webview);

            _webview.setWebChromeClient(new WebChromeClient());
            _webview.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every link, whatever its scheme or host, opens inside this WebView.
                    return false; // let the WebView load the URL itself
                }
            });

            WebSettings webSettings = _webview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            // These let a page loaded from a file URL read neighbouring local files. Text zoom is
            // fixed at 100 regardless of the system font size, and media may play without a tap.
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setTextZoom(100);
            webSettings.setMediaPlaybackRequiresUserGesture(false);

            _webview.loadUrl(_resPath);
        }
    }
}
