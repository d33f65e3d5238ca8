/*
 * Declares an empty activity that only inherits BaseActivity behaviour.
 */
package com.android.dk.simple.activity;

import android.annotation.SuppressLint;

import com.android.dk.simple.BaseActivity;

@SuppressLint("NewApi")
public class LoadWebViewActivity extends BaseActivity {
}
