/*
 * Shows the page at the "url" extra in a full-screen WebView that keeps the screen on. JavaScript
 * and DOM storage are enabled, caching is off, and a WebJsBridge is exposed to scripts under the
 * name "html_show_fingure". PageClient keeps every link inside the same WebView. The back key
 * steps through web history before it leaves the activity. onDestroy removes and destroys the
 * WebView and then removes all cookies. goBackToApp finishes the activity.
 */
package com.android.dk.simple.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.dk.simple.BaseAppcompatActivity;
import com.android.dk.simple.R;

import app.city.WebJsBridge;

import app.util.AppUtils;

public class VideoActivity extends BaseAppcompatActivity {

    private LinearLayout linearContainer;
    private TextView titleView;
    private TextView subtitleView;
    private RelativeLayout webContainer;
    private WebView webView;
    private WebJsBridge jsBridge;
    String url = "";

    /**
     * Detaches the WebView from its container before destroying it. The null check makes a second
     * call do nothing, since webView is set to null afterwards.
     */
    private void destroyWebView() {
        if (webView != null) {
            webContainer.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Despite its name, this clears cookies rather than the page cache. It removes every cookie
     * held by the app-wide CookieManager, after first creating the CookieSyncManager instance.
     */
    public void clearWebViewCache() {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    @JavascriptInterface
    public void goBackToApp() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature and the window flags are applied before setContentView, because
        // requesting a window feature after the content is set throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,

                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_activity);
        AppUtils.hideNavigationBar(this);

        linearContainer = findViewById(R.id.ll_container);
        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);
        webContainer = findViewById(R.id.rl_container);
        url = getIntent().getStringExtra("url");
        webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        jsBridge = new WebJsBridge(this);
        // Page scripts reach the bridge object by this exact name.
        webView.addJavascriptInterface(jsBridge, "html_show_fingure");

        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // The cache is cleared and cache mode is set to no-cache before loading, so the page is
        // fetched fresh each time.
        webView.clearCache(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(false);
        settings.setPluginState(WebSettings.PluginState.ON);
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new PageClient());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyWebView();
        clearWebViewCache();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back navigates web history while there is any. Otherwise the default handling runs,
        // which closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads the link itself and returns true, so navigation stays in this WebView instead
            // of passing to another app.
            view.loadUrl(url);
            return true;
        }

        /**
         * Load errors are ignored, and no message is shown.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
