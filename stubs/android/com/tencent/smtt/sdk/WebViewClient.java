// Stand-in for Tencent X5's WebViewClient: page callbacks, forwarded from the platform client that
// WebView.setWebViewClient installs on the wrapped android.webkit.WebView.
package com.tencent.smtt.sdk;

public class WebViewClient {

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }
}
