/*
 * Shows help pages from the app's assets in a WebView, with the asset name taken from a string
 * resource. Back first steps through the WebView's own history and leaves the screen only when
 * there is no earlier page.
 */
package com.torreren.simlock;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

public class HelpActivity extends SubActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        String helpFile = getResources().getString(R.string.help_file_asset);
        WebView webview = (WebView) findViewById(R.id.webViewHelp);
        webview.loadUrl("file:///android_asset/" + helpFile);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        WebView webview = (WebView) findViewById(R.id.webViewHelp);

        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            webview.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
