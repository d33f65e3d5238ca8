package com.android.dk.simple.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.dk.simple.ActivityStack;
import com.android.dk.simple.R;

import app.database.SettingsStore;

/**
 * The dynamic tab: the posts feed page of the app's community site. MainActivity hands it every
 * key while the tab shows: back goes back in the page, and at its first page two backs within
 * 3 s leave the app, as on the other tabs.
 */
public class DynamicFragment extends BaseFragment {
    private WebView webView;
    private long lastBackTime;

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://apis.fitbrand.example/wxposts/#/pages/dynamic/index?accountId="
                + SettingsStore.getInstance().getThirdAccountID());
        return webView;
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (System.currentTimeMillis() - lastBackTime > 3000) {
            Toast.makeText(getActivity(), getString(R.string.again_exit), Toast.LENGTH_SHORT).show();
            lastBackTime = System.currentTimeMillis();
        } else {
            SettingsStore.getInstance().setPage(0);
            ActivityStack.getInstance().finishAll();
        }
        return true;
    }
}
