/* Stand-in for Capacitor's WebViewListener (see Bridge): told when a page has finished loading. */
package com.getcapacitor;

import android.webkit.WebView;

public interface WebViewListener {
    void onPageLoaded(WebView webView);
}
