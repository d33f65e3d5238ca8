package com.android.dk.simple;

import androidx.core.content.ContextCompat;

import app.statusbar.StatusBarTint;

/**
 * A BaseActivity whose screens change their status-bar colour as they go.
 */
public abstract class BaseAppcompatActivity extends BaseActivity {

    /**
     * @param colorRes a colour resource id
     */
    public void changeStatusBarColor(int colorRes) {
        StatusBarTint.tintStatusBar(this, ContextCompat.getColor(this, colorRes));
    }
}
