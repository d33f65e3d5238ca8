/*
 * Shows a bundled HTML page in a WebView under a title bar whose back icon closes the screen.
 * onCreate inflates the layout, finds the WebView and then calls uploadWebview. uploadWebview sets
 * up JavaScript, storage and cache, registers a WebJsBridge under the name html_show_fingure and
 * loads the asset page. The activity also carries JavaScript-annotated methods that read and store
 * a best record through SettingsStore, and a toast method that posts to the main thread through a
 * Handler that onDestroy clears and nulls.
 */
package com.android.dk.simple.activity;

import app.net.ApiClient;
import com.android.dk.simple.DKApplication;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.dk.simple.BaseActivity;
import com.android.dk.simple.R;

import app.city.WebJsBridge;

import app.database.SettingsStore;

import app.util.AppUtils;

import app.util.TitleBar;

public class FlatplateSupportActivity extends BaseActivity {

	String homeUrl = "file:///android_asset/plank/index.html";
	private WebView webView;

	TitleBar titleBar;

	private WebJsBridge jsBridge;
	private Handler handler = new Handler();

	/**
	 * Must run after webView is assigned in onCreate. The cache mode is picked once here from the
	 * network state at that moment, so later connectivity changes do not alter it.
	 */
	private void uploadWebview() {
		WebSettings settings = webView.getSettings();
		jsBridge = new WebJsBridge(this);
		webView.addJavascriptInterface(jsBridge, "html_show_fingure");
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		// 如果加载assets中html文件
		settings.setAllowFileAccess(true);

		// 提高渲染的优先级
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// 有网络时正常加载，无网络时优先使用缓存
		if (ApiClient.isNetworkAvailable(this)) {
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		settings.setDomStorageEnabled(true);

		// 要访问数据库就得设置可以访问
		settings.setDatabaseEnabled(true);

		// 设置支持缓存
		settings.setAppCacheEnabled(true);
		// 设置缓存的最大尺寸
		settings.setAppCacheMaxSize(8 * 1024 * 1024);

		webView.loadUrl(homeUrl);
		webView.setWebViewClient(new PageWebViewClient());
		// Returning true consumes the long press, so the WebView's own long-press handling does
		// not run.
		webView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				return true;
			}
		});
	}

	/**
	 * H5 页面获取最好成绩
	 */
	@JavascriptInterface
	public String getRecord(){
		return SettingsStore.getInstance().getPlankMaxRecord();
	}

	/**
	 * 设置最好成绩，并返回
	 */
	@JavascriptInterface
	public String setRecord(String record){
		SettingsStore.getInstance().setPlankMaxRecord(record);
		return record;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flatplate);

		titleBar = new TitleBar(this, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			}
		});
		titleBar.setLeftIcon(R.drawable.icon_back);
		titleBar.setTitle(R.string.txt_info, this);
		webView = (WebView) this.findViewById(R.id.flatWebView);

		uploadWebview();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	private class PageWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads every navigated URL in this same WebView instead of handing it to another app.
			// Returning true tells the WebView the load was handled here.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// On a load error the whole WebView is hidden, leaving the page area empty.
			webView.setVisibility(View.GONE);
		}

	}

	/**
	 * 显示HTML返回的提示
	 */
	@JavascriptInterface
	public void toast(final String text) {
		// The null check matters because onDestroy nulls handler. The posted Runnable runs on the
		// main thread, and text that is empty or exactly "0" shows no toast.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!TextUtils.isEmpty(text) && !text.equals("0")) {
						DKApplication.showToast(text);
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history. With no history the activity finishes and returns
		// false, while other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}
		if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
		finish();
		return false;
	}

}
