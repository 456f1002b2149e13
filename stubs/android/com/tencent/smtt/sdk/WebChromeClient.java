// Stand-in for Tencent X5's WebChromeClient: progress and title callbacks, forwarded from the platform
// client that WebView.setWebChromeClient installs on the wrapped android.webkit.WebView.
package com.tencent.smtt.sdk;

public class WebChromeClient {

    public void onProgressChanged(WebView view, int newProgress) {
    }

    public void onReceivedTitle(WebView view, String title) {
    }
}
