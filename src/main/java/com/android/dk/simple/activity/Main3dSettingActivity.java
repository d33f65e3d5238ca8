/*
 * Shows the settings layout under a title bar whose left chevron finishes the screen; onCreate
 * sets the content view before building the bar and setting its icon and title.
 */
package com.android.dk.simple.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.android.dk.simple.R;

import app.util.TitleBar;

public class Main3dSettingActivity extends Activity {

	TitleBar settingDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activtiy_main_3d_setting);
		settingDialog = new TitleBar(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}, null);
		settingDialog.setLeftIcon(R.drawable.ic_navigation_chevron_left);
		settingDialog.setTitle(R.string.setting, this);
	}
}
