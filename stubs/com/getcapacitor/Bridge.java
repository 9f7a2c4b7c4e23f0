/*
 * Stand-in for Capacitor's Bridge (see BridgeActivity). It creates the registered plugins, puts the
 * WebView in a FrameLayout set as the activity's content view and loads the web app; each finished
 * page load is reported to every WebViewListener.
 */
package com.getcapacitor;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    /** The origin the web app is served from. */
    static final String APP_URL = "https://localhost/";

    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final List<WebViewListener> webViewListeners = new ArrayList<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(),
                        pluginClass.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
            }
        }
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                for (WebViewListener listener : new ArrayList<>(webViewListeners)) listener.onPageLoaded(view);
            }
        });
        FrameLayout root = new FrameLayout(activity);
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        webView.loadUrl(APP_URL);
    }

    public WebView getWebView() {
        return webView;
    }

    /** The plugin registered under the name its @CapacitorPlugin gives, or null. */
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void addWebViewListener(WebViewListener listener) {
        webViewListeners.add(listener);
    }
}
