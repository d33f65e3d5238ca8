/*
 * Shows a web page whose address and title arrive as the intent extras "url" and "title", in a
 * WebView with JavaScript and DOM storage on and caching off. The title bar's back button and the
 * hardware back key both step back through the page history, and close the activity once there is
 * none. When the title matches the report string, a share button sends the URL as plain text.
 * Links with http or https stay in this WebView, and other schemes go to external apps. On destroy
 * the WebView is detached and destroyed, and all cookies are cleared.
 */
package com.android.dk.simple.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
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

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;

import app.city.WebJsBridge;
import app.database.SettingsStore;
import app.database.SportDataDao;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DebugLog;
import app.util.TitleBar;

/**
 * 显示帮助信息的页面
 */

public class HelpPageActivity extends BaseActivity {

    /**
     * Parent of the WebView. destroyWebView removes the view from it before destroying it.
     */
    private RelativeLayout webContainer;
    private WebView webView;
    private WebJsBridge jsBridge;
    private LinearLayout bottomLayout;
    private TextView actionText, hintText;
    /**
     * Page address from the "url" extra. It is loaded in onCreate and appended to the share text.
     */
    String url = "";

    /**
     * Detaches the WebView from its container before destroy() and nulls the field, so a second
     * call does nothing.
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
     * Creates the CookieSyncManager instance before using CookieManager, then removes every cookie
     * the app's WebViews hold, not only this page's cookies.
     */
    public void clearWebViewCache() {
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Returns the user's nickname and avatar address as a JSON string with the keys userName and
     * Avatar, for page scripts that can reach this object.
     */
    @JavascriptInterface
    public String obtainUserData() {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("userName", SettingsStore.getInstance().getNickname());
            String userImageUrl = new SportDataDao().getUserField("imageUrl");
            String urlRest = "https://ant.fitapp.example/" + userImageUrl;
            // If the stored image field is null, empty or the literal text "null", the default
            // avatar is used instead of the host prefix joined to that text.
            if (userImageUrl == null || "".equals(userImageUrl) || "null".equals(userImageUrl)) {
                urlRest = "https://rest.fitapp.example/avatar/default_avatar.png";
            }
            jsonObj.put("Avatar", urlRest);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObj == null) {
            return "";
        } else {
            return jsonObj.toString();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_page);

        bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        actionText = (TextView) findViewById(R.id.miniping);
        hintText = (TextView) findViewById(R.id.hint);
        webContainer = (RelativeLayout) findViewById(R.id.webViewContainer);

        url = getIntent().getStringExtra("url");
        DebugLog.log("FFFFFFFFFFFFF  " + url);
        TitleBar titleBar = new TitleBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    HelpPageActivity.this.finish();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //分享
                if(getIntent().getStringExtra("title").equals(getString(R.string.report))){
                    Intent intent = new Intent()
                            .setAction(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, "上周运动战报出炉了，赶快分享给大家炫耀一下吧\n" + url);
                    startActivity(Intent.createChooser(intent, "分享"));
                }
            }
        });
        DebugLog.log(url+ "   AAAAAAAAAAAAAA ");
        titleBar.setTitle(getIntent().getStringExtra("title"));
        titleBar.setLeftIcon(R.drawable.ic_back);
        // Only the report page gets the share icon, matching the check in the right-hand click
        // listener.
        if(getIntent().getStringExtra("title").equals(getString(R.string.report))) {
            titleBar.setRightIcon(R.drawable.ic_share);
        }

        webView = (WebView) findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();


        jsBridge = new WebJsBridge(HelpPageActivity.this);
        // Page scripts reach jsBridge under the name html_show_fingure. It is registered before
        // loadUrl, so the first page load already sees it.
        webView.addJavascriptInterface(jsBridge, "html_show_fingure");

        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // Mixed-content mode exists from API 21. Compatibility mode lets a secure page load
            // some insecure resources.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Clearing the cache and using LOAD_NO_CACHE together make each visit fetch the page from
        // the network.
        webView.clearCache(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(false);
        settings.setPluginState(WebSettings.PluginState.ON);

        webView.loadUrl(url);
        //初始化webview
        webView.setWebChromeClient(new WebChromeClient());
        // HelpWebViewClient decides which links stay inside this view.
        webView.setWebViewClient(new HelpWebViewClient());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        destroyWebView();
        clearWebViewCache();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is always consumed. It steps back in the page history when it can, and otherwise
        // closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                finish();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers acts on every WebView in the process, not just this one, so it is paired
        // with resumeTimers in onResume.
        webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.resumeTimers();
    }

    private class HelpWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DebugLog.log("fffffffffffffffffff  " + url);
            // Web links load in this same view. Returning true stops the WebView from also
            // handling them itself.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url);
                return true;
            } else {
                try {
                    // Other schemes, such as tel: or an app's own scheme, are handed to any app
                    // that can view them. If none can, the exception is swallowed and true is
                    // still returned, so the WebView shows no error page.
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    //防止crash (如果手机上没有安装处理某个scheme开头的url的APP, 会导致crash)
                    return true;//没有安装该app时，返回true，表示拦截自定义链接，但不跳转，避免弹出上面的错误页面
                }
                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        /**
         * Errors while loading a page are ignored here.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
        }

    }


}
